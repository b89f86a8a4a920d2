package no.syromex.widgets;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.List;
import java.util.Vector;

/**
 * Builds each page fresh from a registered class and its arguments. Tabs keep insertion order, so
 * the index returned by addTab is the page position.
 */
public class PagerAdapter extends FragmentStatePagerAdapter
{
    private boolean removeFragmentOnDestroyItem_;
    private final Context context_;
    private FragmentManager fragmentmanager_;
    final class TabInfo
    {
        private final Class<?> clss;
        private final Bundle args;
        private final String title;

        TabInfo(Class<?> clss, Bundle args, String title)
        {
            this.clss = clss;
            this.args = args;
            this.title = title;
        }
    }
    private List<TabInfo> tabs_ = new Vector<>();

    public PagerAdapter(Context context, FragmentManager fm)
    {
        super(fm);
        context_ = context;
        fragmentmanager_ = fm;
    }

    /**
     * When true, destroyItem also removes the fragment from the manager in its own transaction, so
     * the fragment is not kept once its page leaves the pager.
     */
    public void removeFragmentOnDestroyItem(boolean rm)
    {
        removeFragmentOnDestroyItem_ = rm;
    }

    public int addTab(Class<?> clss, Bundle args, String title)
    {
        TabInfo tab = new TabInfo(clss, args, title);
        tabs_.add(tab);
        // Position of the new tab, e.g. 0 for the first tab added and 2 for the third.
        return tabs_.size() - 1;
    }

    public int addTab(Class<?> clss, String title)
    {
        return addTab(clss, null, title);
    }

    public void clear()
    {
        tabs_.clear();
    }
    /**
     * Return the Fragment associated with a specified position.
     *
     */
    @Override
    public Fragment getItem(int position)
    {
        TabInfo info = tabs_.get(position);
        // A new instance on every call; state reaches it only through the args bundle, which is
        // null when added without one.
        return Fragment.instantiate(context_, info.clss.getName(), info.args);
    }

    /**
     * This is called when notifyDataSetChanged() is called.
     */
    @Override
    public int getItemPosition(Object object)
    {
        // It checks to see if the fragment exists in our tabs array here
        // If it does, we suppress the update because we already have the fragment in our list
        // If it doesn't, we return POSITION_NONE to destroy the current page and add our new one
        for(int i=0;i<tabs_.size();i++)
            if(tabs_.get(i).clss==object.getClass())
                return PagerAdapter.POSITION_UNCHANGED;

        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public int getCount()
    {
        return tabs_ != null ? tabs_.size() : 0;
    }

    @Override
    public void destroyItem (ViewGroup container, int position, Object object)
    {
        super.destroyItem(container, position, object);
        if (removeFragmentOnDestroyItem_)
        {
            FragmentTransaction transaction = fragmentmanager_.beginTransaction();
            transaction.remove((Fragment) object);
            transaction.commit();
        }
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Out-of-range positions get an empty title instead of an exception.
        return position < tabs_.size() ? tabs_.get(position).title : "";
    }
}
