/*
 * Shows a checklist of damage names, checking and colouring a row when its name appears in
 * currentDamage. Checking a row, by the box or by tapping the row, calls startCameraActivity on
 * the host DamageListActivity with that name. Unchecking calls removeReport. The adapter only
 * reads currentDamage, so after a rebind a row's check state follows whatever the activity keeps
 * in that list.
 */
package br.com.solrevan.solrevan.presenter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.solrevan.solrevan.R;
import br.com.solrevan.solrevan.view.DamageListActivity;

import java.util.List;

public class DamageListAdapter extends RecyclerView.Adapter<DamageListAdapter.MyViewHolder> {

    private Context context;
    private List<String> damageList;
    /**
     * Names that already have a report; a row is checked when its name equals one of these by
     * equals.
     */
    private List<String> currentDamage;
    private Typeface mTypeFaceMenu, mTypeFace;

    /**
     * The context must be a DamageListActivity, because the click handlers cast it to call
     * startCameraActivity and removeReport.
     */
    public DamageListAdapter(Context context, List<String> damageList, List<String> currentDamage){
        this.context = context;
        this.damageList = damageList;
        this.currentDamage = currentDamage;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public CheckBox check;
        public TextView txtName, txtCamera;
        public RelativeLayout layoutAll;

        public MyViewHolder(View itemView) {
            super(itemView);
            check = (CheckBox) itemView.findViewById(R.id.check_box);
            txtName = (TextView) itemView.findViewById(R.id.text_name);
            txtCamera = (TextView) itemView.findViewById(R.id.text_camera);
            layoutAll = (RelativeLayout) itemView.findViewById(R.id.layout_list);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_damage, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final String damage = damageList.get(position);
        mTypeFaceMenu = Typeface.createFromAsset(context.getAssets(),"fonts/untitled_font_6.ttf");
        holder.txtCamera.setTypeface(mTypeFaceMenu);
        // Stops at the first match by setting i past the end. The row starts unchecked, so a
        // recycled row does not keep the previous row's check state and colour.
        holder.check.setChecked(false);
        holder.txtCamera.setTextColor(context.getResources().getColor(R.color.solrevanLightGray));
        for (int i=0; i<currentDamage.size(); i++){
            if (currentDamage.get(i).equals(damage)){
                holder.check.setChecked(true);
                holder.txtCamera.setTextColor(context.getResources().getColor(R.color.blueDark2));
                i = currentDamage.size();
            } else {
                holder.check.setChecked(false);
                holder.txtCamera.setTextColor(context.getResources().getColor(R.color.solrevanLightGray));
            }
        }


        holder.txtName.setText(damage);
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CheckBox toggles itself before this listener runs, so isChecked reports the
                // new state: checked means the user has just ticked it.
                if (holder.check.isChecked()) {
                    ((DamageListActivity)context).startCameraActivity(damage);
                    holder.txtCamera.setTextColor(context.getResources().getColor(R.color.blueDark2));
                    holder.check.setChecked(true);
                } else {
                    holder.txtCamera.setTextColor(context.getResources().getColor(R.color.solrevanLightGray));
                    ((DamageListActivity)context).removeReport(damage);
                    holder.check.setChecked(false);
                }
            }
        });
        // A tap on the row outside the box does not toggle the box, so isChecked is the old state
        // here and the branches are the reverse of the box listener's.
        holder.layoutAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.check.isChecked()) {
                    holder.txtCamera.setTextColor(context.getResources().getColor(R.color.solrevanLightGray));
                    ((DamageListActivity)context).removeReport(damage);
                    holder.check.setChecked(false);
                } else {
                    ((DamageListActivity)context).startCameraActivity(damage);
                    holder.txtCamera.setTextColor(context.getResources().getColor(R.color.blueDark2));
                    holder.check.setChecked(true);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per damage name; currentDamage does not affect the count.
        return damageList.size();
    }

}
