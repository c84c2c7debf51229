/*
 * Pages through hour packages, building a MenuPackageFragment for the package at each position.
 * FragmentStatePagerAdapter keeps only the saved state of pages out of view, not the fragments
 * themselves.
 */
package br.com.solrevan.solrevan.presenter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import br.com.solrevan.solrevan.model.HourPackage;
import br.com.solrevan.solrevan.view.MenuPackageFragment;

import java.util.ArrayList;
import java.util.List;

public class HourPackageAdapter extends FragmentStatePagerAdapter {

    private List<HourPackage> packageList = new ArrayList<>();

    public HourPackageAdapter(FragmentManager fm, ArrayList<HourPackage> packageList) {
        super(fm);

        this.packageList = packageList;
    }

    @Override
    public Fragment getItem(int position) {
        return MenuPackageFragment.newInstance(packageList.get(position));
    }

    @Override
    public int getCount() {
        return packageList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page after notifyDataSetChanged, so
        // changed packages are shown.
        return POSITION_NONE;
    }
}
