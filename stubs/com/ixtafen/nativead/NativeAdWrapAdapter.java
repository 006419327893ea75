// Stand-in for the maker's native-ad library (com.ixtafen.nativead, not served). It wraps the
// app's adapter as the real one does, but there are no ads here: items, view types, binding and
// change notifications of the inner adapter pass through unchanged, and positions map one to one.
package com.ixtafen.nativead;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class NativeAdWrapAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerView.Adapter<VH> inner;

    private NativeAdWrapAdapter(RecyclerView.Adapter<VH> inner) {
        this.inner = inner;
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                notifyItemRangeChanged(start, count);
            }

            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                notifyItemRangeChanged(start, count, payload);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notifyItemRangeInserted(start, count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notifyItemRangeRemoved(start, count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                notifyItemMoved(from, to);
            }
        });
    }

    /** Starts a builder for the inner adapter; adLayoutRes is the layout ad cells would use. */
    public static <VH extends RecyclerView.ViewHolder> Builder<VH> a(Activity activity, RecyclerView.Adapter<VH> inner, int adLayoutRes) {
        return new Builder<>(inner);
    }

    /** Allows ad loading; there are none to load. */
    public void a(boolean enable) {
    }

    /** Asks for ads again; there are none to ask for. */
    public void a() {
    }

    /** Wrapper position to inner position: the same, as no ad is placed. */
    public int a(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return inner.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return inner.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inner.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        inner.onBindViewHolder((VH) holder, position);
    }

    public static class Builder<VH extends RecyclerView.ViewHolder> {
        private final RecyclerView.Adapter<VH> inner;

        Builder(RecyclerView.Adapter<VH> inner) {
            this.inner = inner;
        }

        /** No ad before this position. */
        public Builder<VH> a(int headerCount) {
            return this;
        }

        /** Banner-style ads. */
        public Builder<VH> a() {
            return this;
        }

        /** Size of the ad cells. */
        public Builder<VH> a(RecyclerView.LayoutParams params) {
            return this;
        }

        public NativeAdWrapAdapter<VH> b() {
            return new NativeAdWrapAdapter<>(inner);
        }
    }
}
