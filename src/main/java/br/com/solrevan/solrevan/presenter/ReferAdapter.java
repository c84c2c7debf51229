/*
 * Lists referrals by name. Used referrals show a check mark and the amount earned; all others show
 * the word "Pendente".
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
import br.com.solrevan.solrevan.model.Refer;

import java.util.List;

public class ReferAdapter extends RecyclerView.Adapter<ReferAdapter.MyViewHolder> {

    private List<Refer> referList;

    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtName, txtvalue;
        public ImageView imgOk;

        public MyViewHolder(View view) {
            super(view);

            txtName = (TextView) view.findViewById(R.id.text_name);
            txtvalue = (TextView) view.findViewById(R.id.text_value);
            imgOk = (ImageView) view.findViewById(R.id.img_ok);
        }
    }


    public ReferAdapter(Context context, List<Refer> referList) {
        this.context = context;
        this.referList = referList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_refer, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Refer refer = referList.get(position);

        // The status must not be null, because equals is called on it.
        holder.txtName.setText(refer.getName());

        //se indicação já foi usada
        if(refer.getStatus().equals("USED")){
            // Reached only when the status is exactly "USED"; any other value counts as pending.
            // Both branches set the check mark's visibility and the value text because recycled
            // rows keep the previous item's state.
            holder.imgOk.setVisibility(View.VISIBLE);
            // Two decimals in the default locale, so 10.5 shows as "R$ 10.50", or "R$ 10,50" where
            // the locale uses a comma.
            holder.txtvalue.setText(String.format("R$ %.2f", refer.getValue()));
        }else{
            holder.imgOk.setVisibility(View.GONE);
            holder.txtvalue.setText("Pendente");
        }

    }

    @Override
    public int getItemCount() {
        return referList.size();
    }
}
