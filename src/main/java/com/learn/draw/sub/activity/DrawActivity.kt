/*
 * Runs one drawing or colouring session over a picture. onCreate resolves the work, the mode and
 * the picture from the intent before any view exists. It then builds the pen row, the palette and
 * the sticker list and loads the saved layers into PaintingView. Input comes through onClick, the
 * palette and touches objects, and the dialog codes of canSelect. onSlide, canSelect and setActive
 * share stickerState, lockedPosition and videoRequested to unlock sticker sets. save() writes the
 * record and images and is called only from Done, and from Back after a change; putResult then
 * reports the ids it left behind.
 */
package com.learn.draw.sub.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.ew.sdk.SDKAgent
import com.learn.draw.sub.App
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.R
import com.learn.draw.sub.a.ChartletAdapter
import com.learn.draw.sub.a.ColorAdapter
import com.learn.draw.sub.callback.Activatable
import com.learn.draw.sub.callback.LoadingCallback
import com.learn.draw.sub.callback.PageListener
import com.learn.draw.sub.callback.Selectable
import com.learn.draw.sub.callback.Slidable
import com.learn.draw.sub.database.entity.Picture
import com.learn.draw.sub.database.entity.Work
import com.learn.draw.sub.database.repository.ColorRepository
import com.learn.draw.sub.database.repository.PictureRepository
import com.learn.draw.sub.database.repository.WorkRepository
import com.learn.draw.sub.decoration.ItemSpacingDecoration
import com.learn.draw.sub.dialog.ClearStickerDialog
import com.learn.draw.sub.dialog.ColorPickerDialog
import com.learn.draw.sub.dialog.RecoverFailedDialog
import com.learn.draw.sub.dialog.RecoverSuccessDialog
import com.learn.draw.sub.dialog.StickerUnlockDialog
import com.learn.draw.sub.dialog.SubMessageDialog
import com.learn.draw.sub.dialog.SubscribeDialog
import com.learn.draw.sub.dialog.TutorialDialog
import com.learn.draw.sub.export.BillingManager
import com.learn.draw.sub.painting.PaintingView
import com.learn.draw.sub.painting.ScaleChildFrameLayout
import com.learn.draw.sub.util.BitmapSaver
import com.learn.draw.sub.util.ColorHelper
import com.learn.draw.sub.util.ImageLoader
import com.learn.draw.sub.util.PreferenceHelper
import com.learn.draw.sub.widget.ChartletEnum
import com.learn.draw.sub.widget.PenEnum
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * The drawing and colouring screen. Entered with `pid` and `mode` (2 colouring, 0 line drawing on a
 * light canvas, 1 glow drawing on a dark one) or with `wid` (continue a work), and `requestCode`;
 * ShareActivity's Back enters it again with `backFromShare`. Leaving returns 3001, or 3002 with pid,
 * wid and showRateDialog once a change is saved. Done saves, opens ShareActivity with resultCode 3002
 * and returns 3001, so that the caller hears of the work once.
 */
class DrawActivity : AppCompatActivity(), View.OnClickListener, Slidable, Selectable,
        Activatable, BillingManager.PurchaseListener {

    /**
     * Also indexes PENS and picks the palette type, so it must be 0, 1 or 2; 2 is used when
     * neither a work nor the intent gives one.
     */
    private var mode = 2
    private var picture: Picture? = null
    /**
     * Null for a new drawing until the first save creates the work and keeps it here, so later
     * saves update the same record.
     */
    private var work: Work? = null
    /**
     * Handed on to ShareActivity. On Back after sharing, 1006 leads to SubjectActivity instead of
     * MainActivity. It is -1 when absent.
     */
    private var requestCode = -1
    /**
     * Taken from the intent, 3001 when absent. Back raises it to 3002 once it saves a change, and
     * nothing lowers it again.
     */
    private var resultCode = 3001
    private var showRateDialog = false
    private var backFromShare = false
    /** A random colour for each stroke, until a palette colour is chosen. */
    private var colorful = true
    /**
     * True only while a rewarded video started here is pending. setActive unlocks just in that
     * state and, like release, clears it, so one video opens one set.
     */
    private var videoRequested = false
    /**
     * The set index from onSlide, used as the bit that setActive adds to unlockSticker.
     */
    private var lockedPosition = 0
    /**
     * The sticker count right after loading, so Back can notice a sticker change that left nothing
     * to undo.
     */
    private var loadedStickers = 0
    private lateinit var canvas: ScaleChildFrameLayout
    private lateinit var painting: PaintingView
    private lateinit var colorAdapter: ColorAdapter
    private lateinit var chartletAdapter: ChartletAdapter
    /**
     * One flag per ChartletEnum value. ChartletAdapter is given this same array, so an unlock only
     * needs to refill it and notify.
     */
    private val stickerState = BooleanArray(ChartletEnum.values().size)

    override fun onCreate(savedInstanceState: Bundle?) {
        // All extras are read before super.onCreate, because the mode, and so the theme, comes
        // from them.
        requestCode = intent.getIntExtra("requestCode", -1)
        resultCode = intent.getIntExtra("resultCode", 3001)
        showRateDialog = intent.getBooleanExtra("showRateDialog", false)
        backFromShare = intent.getBooleanExtra("backFromShare", false)
        val wid = intent.getLongExtra("wid", 0)
        val work = if (wid != 0L) WorkRepository().loadWork(wid) else null
        this.work = work
        // A continued work's stored mode overrides the intent's mode.
        mode = if (work != null) readMode(work) else intent.getIntExtra("mode", 2)
        // The work's pictureId wins over pid. When neither finds a row, picture stays null and the
        // screen closes below.
        picture = PictureRepository().loadPicture(work?.pictureId ?: intent.getLongExtra("pid", 0))
        // The theme gives the painting layers their colours, so it is chosen before any view exists.
        if (mode == 1) setTheme(R.style.PaintingTheme_Dark)
        super.onCreate(savedInstanceState)
        val picture = picture
        // Leaving here skips setContentView, so the lateinit views stay unset; onDestroy checks
        // picture for that reason.
        if (picture == null) {
            setResult(3001)
            finish()
            return
        }
        setContentView(R.layout.activity_draw)
        canvas = findViewById(R.id.canvas)
        painting = canvas.findViewById(R.id.painting_view)
        canvas.setExtractionColorListener(touches)
        for (id in intArrayOf(R.id.back, R.id.undo, R.id.picker, R.id.area, R.id.sticker, R.id.next, R.id.done)) {
            findViewById<View>(id).setOnClickListener(this)
        }
        findViewById<View>(R.id.next).visibility = if (mode == 2) View.GONE else View.VISIBLE

        painting.setPicture(picture.content, mode == 2)
        if (work != null) {
            // Colouring keeps the picture's lines; a drawing gets its own lines back.
            if (mode != 2) painting.lineView.setData(work.overlayPath)
            painting.coloringView.setData(work.imagePath)
            painting.chartletView.setData(work.chartlets, 1f)
            work.actions?.let { painting.actions.addAll(it) }
        }
        // Counted after the saved stickers load. A work reopened with 5 stickers starts at 5, so
        // only a different count counts as a change.
        loadedStickers = painting.chartletView.data.size

        val pens = findViewById<ViewGroup>(R.id.pens)
        val names = resources.getStringArray(R.array.pen_names)
        // Each pen's view carries its PenEnum as tag, which is how onClick tells pens from the
        // tool buttons. The label is pen_names at the pen's ordinal.
        for (pen in PENS[mode]) {
            val view = layoutInflater.inflate(R.layout.item_pen, pens, false) as TextView
            view.text = names[pen.ordinal]
            view.tag = pen
            view.setOnClickListener(this)
            pens.addView(view)
        }
        colorAdapter = ColorAdapter(this, ColorRepository().getColorArray(colorType()), palette)
        showList(R.id.color_recycler, colorAdapter)
        // colorful starts true, so the first stroke already gets a random colour.
        painting.color = ColorHelper.pickColor(this)
        // Must run before the selection check and before the adapter is built. chartletAdapter is
        // not initialised yet, so updateStickers attempts no notify.
        updateStickers()
        // The shared selection may point at a set this picture has not unlocked.
        if (!stickerState[ChartletAdapter.selectedPosition]) ChartletAdapter.selectedPosition = 0
        chartletAdapter = ChartletAdapter(this, stickerState, this)
        showList(R.id.sticker_recycler, chartletAdapter)
        // Choosing the first pen also leaves sticker mode, which shows the colour list and hides
        // the sticker list.
        selectPen(PENS[mode][0])

        // Rewarded-video results reach setActive and release through this registration; onDestroy
        // removes it.
        App.getInstance()?.adDispatcher?.addRewardListener(this)
        showTutorial(TutorialDialog.TUTORIAL_BRUSH_SETTING)
    }

    private fun showList(id: Int, adapter: RecyclerView.Adapter<*>) {
        val list = findViewById<RecyclerView>(id)
        list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        list.addItemDecoration(ItemSpacingDecoration(this))
        list.adapter = adapter
    }

    /** Palettes in ColorRepository: 0 for the drawing modes' lines, 1 for colouring. */
    private fun colorType() = if (mode == 2) 1 else 0

    /** A set is open when it is free, when the user subscribes, or when this picture unlocked it. */
    private fun updateStickers() {
        // Worked example: unlockSticker 5 is binary 101. For i = 2, 5 shr 2 is 1, and 1 and 1 is
        // 1, so set 2 opens. For i = 1, 2 and 1 is 0, so set 1 stays closed unless it is free or
        // the user subscribes.
        for (i in stickerState.indices) {
            stickerState[i] = ChartletEnum.values()[i].type == 0 || AppSettings.isStickerEnabled ||
                    picture!!.unlockSticker shr i and 1 == 1
        }
        // Skipped on the first call from onCreate; later calls follow unlocks, purchases and
        // restores.
        if (::chartletAdapter.isInitialized) chartletAdapter.notifyDataSetChanged()
    }

    private fun selectPen(pen: PenEnum) {
        painting.pen = pen
        showStickers(false)
        val pens = findViewById<ViewGroup>(R.id.pens)
        for (i in 0 until pens.childCount) pens.getChildAt(i).isSelected = pens.getChildAt(i).tag == pen
        if (pen == PenEnum.GestureLine || pen == PenEnum.GlowGestureLine) {
            showTutorial(TutorialDialog.TUTORIAL_RULER_SETTING)
        }
    }

    private fun showStickers(show: Boolean) {
        painting.stickerMode = show
        findViewById<View>(R.id.sticker).isSelected = show
        findViewById<View>(R.id.sticker_recycler).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<View>(R.id.color_recycler).visibility = if (show) View.GONE else View.VISIBLE
        // In sticker mode no pen is marked; the next selectPen marks one again.
        if (show) {
            val pens = findViewById<ViewGroup>(R.id.pens)
            for (i in 0 until pens.childCount) pens.getChildAt(i).isSelected = false
            showTutorial(TutorialDialog.TUTORIAL_TRANSFER_SETTING)
        }
    }

    /** Each tutorial step is shown once. */
    private fun showTutorial(step: Int) {
        // A missing key reads as true, so an unseen step shows. The flag is cleared before the
        // dialog opens, so the step never shows twice.
        if (PreferenceHelper.getBoolean(this, "tutorial_$step", true)) {
            PreferenceHelper.putBoolean(this, "tutorial_$step", false)
            TutorialDialog(this).showStep(step).show()
        }
    }

    override fun onClick(v: View?) {
        val tag = v?.tag
        if (tag is PenEnum) {
            selectPen(tag)
            return
        }
        when (v?.id) {
            R.id.back -> onBackPressed()
            R.id.undo -> painting.undo()
            R.id.picker -> canvas.showIndicator()
            R.id.area -> {
                painting.areaCtrl = !painting.areaCtrl
                v.isSelected = painting.areaCtrl
            }
            R.id.sticker -> showStickers(true)
            R.id.next -> painting.svgView.advance()
            R.id.done -> {
                // save comes first because it creates the work whose id putResult sends on.
                save()
                val intent = putResult(Intent(this, ShareActivity::class.java))
                startActivity(intent.putExtra("requestCode", requestCode).putExtra("resultCode", 3002))
                setResult(3001)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // A change is anything undoable or a different sticker count. For example, 5 stickers
        // loaded plus one added gives 6, so the work is saved even without a stroke.
        if (painting.canUndo() || painting.chartletView.data.size != loadedStickers) {
            save()
            resultCode = 3002
        }
        if (backFromShare) {
            // No caller waits for a result: go where ShareActivity's Home goes, with the same extras.
            if (requestCode != 1006) {
                sendBroadcast(Intent("com.draw_ai.translate_animator_action").putExtra("visible", true))
            }
            val intent = Intent(this, if (requestCode == 1006) SubjectActivity::class.java else MainActivity::class.java)
            // Together these flags reuse an instance of the target already in the task, closing
            // the screens above it, instead of stacking a new one.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Result extras are attached only when something was saved, here or before the share
            // screen.
            if (resultCode != 3001) {
                putResult(intent).putExtra("requestCode", requestCode).putExtra("resultCode", resultCode)
            }
            startActivity(intent)
        } else if (resultCode == 3002) {
            setResult(3002, putResult(Intent()))
        } else {
            setResult(3001)
        }
        finish()
        overridePendingTransition(0, R.anim.activity_bottom_out)
    }

    /**
     * Needs picture and its id to be set. wid is 0 while the work has never been saved.
     */
    private fun putResult(intent: Intent): Intent = intent.putExtra("pid", picture!!.id!!)
            .putExtra("wid", work?.id ?: 0L).putExtra("showRateDialog", showRateDialog)

    /**
     * Saves the work: its record (actions, stickers, then the mode), the fill layer as its picture,
     * the line layer as its overlay and bucket mask, and a preview and thumbnail, which also
     * becomes the picture's cover. A continued work keeps its id and files.
     */
    private fun save() {
        // A new Work is built only on the first save. The end of save stores it in this.work, so
        // later saves update it.
        val work = work ?: Work().also {
            it.sourceId = picture!!.id
            it.isDarkBackground = mode == 1
            // The rate dialog follows each new work until the user rates (RateDialog stores 100).
            showRateDialog = showRateDialog || PreferenceHelper.getInt(this, "rate_times", 0) < 100
        }
        // A continued work writes into the folder of its record. A new one gets works/ followed by
        // the current time in milliseconds.
        val dir = work.recordPath?.let { File(it).parentFile } ?: File(filesDir, "works/" + System.currentTimeMillis())
        dir.mkdirs()
        val record = File(dir, "record")
        // Written in the order readMode expects: two objects, then the mode int.
        ObjectOutputStream(FileOutputStream(record)).use {
            it.writeObject(painting.actions)
            it.writeObject(painting.chartletView.data)
            it.writeInt(mode)
        }
        // The thumbnail below is scaled from this same preview.
        val preview = painting.getMixedBitmap()
        // A drawing left early shows the rest of the picture's outline, dashed.
        if (mode != 2 && painting.svgView.isNearStart()) {
            painting.svgView.getPreViewSvgBitmap()?.let { Canvas(preview).drawBitmap(it, 0f, 0f, null) }
        }
        work.recordPath = record.path
        work.imagePath = saveImage(painting.coloringView.bitmap!!, File(dir, "image.png"))
        work.overlayPath = saveImage(painting.lineView.bitmap!!, File(dir, "lines.png"))
        work.maskPath = work.overlayPath
        work.previewPath = saveImage(preview, File(dir, "preview.png"))
        // Halved on each side by integer division, so a 1001 by 800 preview gives 500 by 400.
        work.thumbPath = saveImage(Bitmap.createScaledBitmap(preview, preview.width / 2, preview.height / 2, true), File(dir, "thumb.png"))
        work.time = System.currentTimeMillis()
        WorkRepository().saveWork(work)
        // The session keeps entities: the next load must read the new record.
        App.getInstance()?.drawDao?.workDao?.detach(work)
        this.work = work
        picture!!.thumbPath = work.thumbPath
        PictureRepository().updatePicture(picture)
    }

    private fun saveImage(bitmap: Bitmap, file: File): String {
        BitmapSaver.save(bitmap, file)
        // File names are the same on every save, so the loader's cached image for the path is
        // dropped; otherwise the old picture would show.
        ImageLoader.getInstance().evict(file.path)
        return file.path
    }

    /** The mode stored after a work's record; a record without it is taken as colouring. */
    private fun readMode(work: Work): Int = try {
        // Skips the actions and sticker objects to reach the int that save wrote last.
        ObjectInputStream(FileInputStream(work.recordPath)).use {
            it.readObject()
            it.readObject()
            it.readInt()
        }
    } catch (e: Exception) {
        // Any failure, including a missing record file, falls back on the dark flag: dark gives 1,
        // otherwise 2.
        if (work.isDarkBackground) 1 else 2
    }

    private fun useColor(color: Int) {
        // A chosen colour ends the random colour per stroke until onStart selects the colourful
        // item again.
        colorful = false
        painting.color = color
    }

    /** The palette's taps (ColorAdapter). */
    private val palette = object : PageListener {
        /** The colourful item. */
        override fun onStart() {
            colorful = true
            painting.color = ColorHelper.pickColor(this@DrawActivity)
        }

        // The argument is used as the colour value itself.
        override fun onPageScrolled(position: Int) = useColor(position)

        /** The chosen colour of the user's own is tapped again: edit it. */
        override fun onPageSelected(position: Int) {
            // The default offered for this position comes from the mode's light palette, or black
            // when that array has no colour there.
            val defaults = resources.obtainTypedArray(if (mode == 2) R.array.lightColoringColors else R.array.lightLineColors)
            ColorPickerDialog(this@DrawActivity).setColors(colorAdapter.colors, position, defaults.getColor(position, Color.BLACK))
                    .withClickListener(this@DrawActivity).show()
            defaults.recycle()
        }

        /** A colour of the user's own is chosen: the tip on editing it is shown once. */
        override fun onStop() {
            Toast.makeText(this@DrawActivity, R.string.color_panel_tip, Toast.LENGTH_LONG).show()
            PreferenceHelper.putBoolean(this@DrawActivity, "color_panel_tip", false)
        }
    }

    /**
     * Receives the shared dialog codes. Every code returns true, and codes not listed do nothing.
     */
    override fun canSelect(position: Int): Boolean {
        when (position) {
            // The colour picker wrote the new colour into the palette.
            22 -> {
                // The edited palette is stored for this mode's type before its selected colour is
                // applied.
                ColorRepository().replaceColors(colorAdapter.colors, colorType())
                colorAdapter.getSelectedColor()?.let { useColor(it) }
                colorAdapter.notifyDataSetChanged()
            }
            // With no video ready nothing happens and videoRequested stays false, so no unlock can
            // follow.
            24 -> if (SDKAgent.hasVideo("main")) {
                videoRequested = true
                SDKAgent.showVideo("main")
            }
            25 -> onPrepare()
            // Codes 14 to 16 buy the weekly, monthly and yearly subscriptions, and 17 restores.
            // The answers arrive in onPurchased and onRestored.
            14 -> BillingManager.getInstance().purchase(this, BillingManager.weeklySku, this)
            15 -> BillingManager.getInstance().purchase(this, BillingManager.monthlySku, this)
            16 -> BillingManager.getInstance().purchase(this, BillingManager.yearlySku, this)
            17 -> BillingManager.getInstance().restorePurchases(this)
        }
        return true
    }

    // Locked sticker sets (ChartletAdapter)
    override fun onSlide(position: Int) {
        // The index is kept because the dialog's answer comes back through canSelect and setActive
        // without it.
        lockedPosition = position
        StickerUnlockDialog(this).withClickListener(this).show()
    }

    override fun onPrepare() {
        SubscribeDialog(this).withClickListener(this).show()
    }

    override fun setActive(active: Boolean) {
        // Example: lockedPosition 2 turns unlockSticker 1 into 5. The picture row is updated so
        // the set stays open for this picture on later visits.
        if (videoRequested && active) {
            picture!!.unlockSticker = picture!!.unlockSticker or (1 shl lockedPosition)
            PictureRepository().updatePicture(picture)
            updateStickers()
        }
        videoRequested = false
    }

    override fun release() {
        videoRequested = false
    }

    override fun onPurchased(subscribe: Boolean, sku: String?) {
        // Every purchase result refreshes the sticker flags, before the subscribe check can
        // return.
        updateStickers()
        if (!subscribe) return
        // The first weekly purchase is the trial.
        if (BillingManager.weeklySku == sku && !AppSettings.isWandEnabled) {
            SubMessageDialog(this).setState(1).show()
            PreferenceHelper.putBoolean(this, "trialed", true)
            AppSettings.isWandEnabled = true
        } else if (BillingManager.getInstance().flowLaunched) {
            BillingManager.getInstance().flowLaunched = false
            SubMessageDialog(this).setState(3).show()
        }
    }

    override fun onRestored(success: Boolean) {
        updateStickers()
        if (success) RecoverSuccessDialog(this).show() else RecoverFailedDialog(this).show()
    }

    override fun onError(errorMessage: Int) {
        SubMessageDialog(this).setDescriptionRes(errorMessage).show()
    }

    /** The canvas's touches and eyedropper (ScaleChildFrameLayout). */
    private val touches = object : LoadingCallback {
        override fun setLoading(loading: Boolean) {
            if (loading) {
                // A touch stops the tracing hint; the step it ends at is the one the user reached.
                if (mode != 2) painting.svgView.stop()
                return
            }
            // When a touch ends, the hint restarts from the step reached and a colourful pen gets
            // a new random colour. With 40 or more stickers, each touch in sticker mode offers
            // ClearStickerDialog.
            if (mode != 2) painting.svgView.resetActualPos()
            if (colorful) painting.color = ColorHelper.pickColor(this@DrawActivity)
            if (painting.stickerMode && painting.chartletView.data.size >= 40) ClearStickerDialog(this@DrawActivity).show()
        }

        /** The eyedropper's colour: it replaces the chosen palette colour when that is the user's own. */
        override fun setProgress(progress: Int) {
            useColor(progress)
            colorAdapter.updateSelectedColor(progress)
            // Saved at once, so the picked colour is still in the palette next time.
            ColorRepository().replaceColors(colorAdapter.colors, colorType())
            colorAdapter.notifyDataSetChanged()
        }

        override fun hide() {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // picture is null only when onCreate closed early, before painting was set and the
        // listener was added.
        if (picture != null) {
            App.getInstance()?.adDispatcher?.removeRewardListener(this)
            painting.release()
        }
    }

    companion object {
        /**
         * The pens of each mode (0 lines, 1 glow, 2 colouring); the first is chosen at start.
         */
        private val PENS = arrayOf(
                arrayOf(PenEnum.Line, PenEnum.Line2, PenEnum.PathSmooth, PenEnum.Pencil,
                        PenEnum.Crayon, PenEnum.Marker, PenEnum.GestureLine, PenEnum.Bucket, PenEnum.Eraser),
                arrayOf(PenEnum.GlowLine, PenEnum.GlowLine2, PenEnum.GlowGestureLine, PenEnum.Bucket, PenEnum.Eraser),
                arrayOf(PenEnum.Bucket, PenEnum.Pencil, PenEnum.Crayon, PenEnum.Marker, PenEnum.Line, PenEnum.Eraser))
    }
}
