/*
 * Shows a list of Voucher objects in a RecyclerView. onCreateViewHolder inflates item_voucher,
 * MyViewHolder caches its four text views and the icon, and onBindViewHolder copies the voucher at
 * each position into them. The icon is loaded with Glide, or a bundled drawable is shown when the
 * voucher has no icon URL.
 */
package br.com.solrevan.solrevan.presenter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.model.Voucher;

import com.bumptech.glide.Glide;

import java.util.List;

public class VoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.MyViewHolder> {

        private Context context;
        /**
         * Kept by reference; its size and entries are read again on every bind.
         */
        private List<Voucher> voucherList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle, txtMaxDiscount, txtUsesLeft, txtValidity;
        public ImageView icon;

        public MyViewHolder(View view) {
            super(view);
            txtTitle = (TextView) view.findViewById(R.id.text_voucher_title);
            txtUsesLeft = (TextView) view.findViewById(R.id.text_uses_left);
            txtValidity = (TextView) view.findViewById(R.id.text_validity);
            txtMaxDiscount = (TextView) view.findViewById(R.id.text_max_discount);
            icon = (ImageView) view.findViewById(R.id.picture);

        }
    }


        public VoucherAdapter(Context context, List<Voucher> voucherList) {
            this.context = context;
            this.voucherList = voucherList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_voucher, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(VoucherAdapter.MyViewHolder holder, int position) {
            Voucher voucher = voucherList.get(position);

            holder.txtTitle.setText(voucher.getTitle());
            holder.txtMaxDiscount.setText(voucher.getDiscount());
            // getUsesLeft() is joined to a fixed suffix, so a value of 3 shows as "3 utilizações
            // restantes".
            holder.txtUsesLeft.setText(voucher.getUsesLeft() + " utilizações restantes");
            holder.txtValidity.setText(voucher.getValidUntil());
            // An empty URL means no remote icon.
            if(!voucher.getIconUrl().equals("")){
            Glide.with(context).load(voucher.getIconUrl()).into(holder.icon);
            } else {Glide.clear(holder.icon);
                holder.icon.setImageResource(R.drawable.place_blue);
                holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }


        }

        @Override
        public int getItemCount() {
            return voucherList.size();
        }

}
