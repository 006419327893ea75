/*
 * Drives the app's side-drawer menu: it inflates the menu layout, sends every row's tap to onClick
 * and binds one checkbox to the stored "tip_line" flag. onClick sends an analytics event for most
 * rows, then opens a dialog, the store, feedback or a full-screen page. The checkbox and its row
 * share one path: the row flips the checkbox, and onCheckedChanged saves the new state. Reset and
 * rate cast the host activity to MainActivity to close the drawer, so the fragment must sit inside
 * that activity.
 */
package com.learn.draw.sub.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import com.learn.draw.sub.R
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.activity.MainActivity
import com.learn.draw.sub.activity.PolicyActivity
import com.learn.draw.sub.activity.SubscribeInfoActivity
import com.learn.draw.sub.activity.TermActivity
import com.learn.draw.sub.activity.TutorialActivity
import com.learn.draw.sub.dialog.ResetColorDialog
import com.learn.draw.sub.util.PreferenceHelper
import com.learn.draw.sub.util.StoreNavigator
import com.umeng.analytics.MobclickAgent

class LeftMenuFragment : Fragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private var tipSwitch: CheckBox? = null
    private var cache: HashMap<Any, Any>? = null

    /**
     * 创建View
     * */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null root, the layout's root is not given layout params from container; the
        // caller attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_left_menu, null)
        view.findViewById<View>(R.id.menu_line_tip).setOnClickListener(this)
        view.findViewById<View>(R.id.menu_rate).setOnClickListener(this)
        view.findViewById<View>(R.id.menu_reset).setOnClickListener(this)
        view.findViewById<View>(R.id.menu_sub).setOnClickListener(this)
        view.findViewById<View>(R.id.menu_feedback).setOnClickListener(this)
        view.findViewById<View>(R.id.menu_term).setOnClickListener(this)
        view.findViewById<View>(R.id.menu_policy).setOnClickListener(this)
        view.findViewById<View>(R.id.menu_tutorial).setOnClickListener(this)

        tipSwitch = view.findViewById(R.id.menu_switch)
        // Reads the saved flag, defaulting to true when nothing is stored yet, before the listener
        // is attached so this initial set does not write back.
        tipSwitch?.isChecked = PreferenceHelper.getBoolean(context!!, "tip_line", true)
        tipSwitch?.setOnCheckedChangeListener(this)

        // 订阅入口只在英文和中文环境下显示
        if (!"en".equals(AppSettings.instance.language, ignoreCase = true) && !"zh".equals(AppSettings.instance.language, ignoreCase = true)) {
            view.findViewById<View>(R.id.menu_sub).visibility = View.GONE
        }
        return view
    }

    fun setTipState(show: Boolean) {

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            //辅助线提示开关
            R.id.menu_line_tip -> {
                // Setting isChecked fires onCheckedChanged, which saves the flag, so a row tap and
                // a direct box tap both persist. If tipSwitch is null the comparison is false and
                // nothing is assigned.
                tipSwitch?.isChecked = tipSwitch?.isChecked == false
            }
            //颜色重置
            R.id.menu_reset -> {
                // MainActivity is the dialog's click listener, and the cast throws
                // ClassCastException if another activity hosts this fragment.
                ResetColorDialog(context!!).withClickListener(activity as MainActivity).show()
                MobclickAgent.onEvent(context, "menu_reset")
                (activity as MainActivity).closeDrawer()
            }
            //评分
            R.id.menu_rate -> {
                MobclickAgent.onEvent(context, "menu_rate")
                // packageName must be non-null. Otherwise this throws after the analytics event is
                // sent but before the store opens.
                StoreNavigator.openStore(context!!, AppSettings.instance.packageName!!)
                (activity as MainActivity).closeDrawer()
            }
            //订阅
            R.id.menu_sub -> {
                MobclickAgent.onEvent(context, "menu_subscription")
                // Unlike reset and rate, this branch and the ones below leave the drawer open.
                activity?.startActivity(Intent(context, SubscribeInfoActivity::class.java))
                // overridePendingTransition takes effect only when called right after
                // startActivity, so the two calls must stay together.
                activity?.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
            }
            //发送反馈
            R.id.menu_feedback -> {
                MobclickAgent.onEvent(context, "menu_feedback")
                StoreNavigator.sendFeedback(context!!)
            }
            //服务条款
            R.id.menu_term -> {
                MobclickAgent.onEvent(context, "menu_terms")
                activity?.startActivity(Intent(context, TermActivity::class.java))
                activity?.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
            }
            //隐私政策
            R.id.menu_policy -> {
                MobclickAgent.onEvent(context, "menu_policy")
                activity?.startActivity(Intent(context, PolicyActivity::class.java))
                activity?.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
            }
            //疑问教程
            R.id.menu_tutorial -> {
                MobclickAgent.onEvent(context, "menu_tutorial")
                activity?.startActivity(Intent(context, TutorialActivity::class.java))
                activity?.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
            }
        }
    }

    /**
     * 选择辅助线显示
     * */
    override fun onCheckedChanged(v: CompoundButton?, check: Boolean) {
        // Saves under the same key that onCreateView reads, so the checkbox state is restored when
        // the view is built again.
        PreferenceHelper.putBoolean(context!!, "tip_line", check)
    }

    /**
     * 清除缓存
     * */
    fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after the base teardown, each time the view is destroyed.
        clearCache()
    }
}
