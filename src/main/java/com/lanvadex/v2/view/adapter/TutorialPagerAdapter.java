/*
 * Pages through a welcome flow of five fixed pages: login, institution, profile, register and
 * EULA, in that order, each a view supplied by MGWelcomeFragment. instantiateItem adds that view
 * to the container and returns the view itself as the page key. isViewFromObject can therefore
 * match pages by identity.
 */
package com.lanvadex.v2.view.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lanvadex.v2.view.MGWelcomeFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TutorialPagerAdapter extends PagerAdapter {
    
    private MGWelcomeFragment mgWelcomeFragment;

    public TutorialPagerAdapter(MGWelcomeFragment mgWelcomeFragment) {
        this.mgWelcomeFragment = mgWelcomeFragment;
    }
    
    @Override
    public int getCount() {
        // The only effect of this call is a NullPointerException when the fragment is null.
        mgWelcomeFragment.getClass();
        // one page per view handled in viewAtPosition
        return 5;
    }
    
    @Override
    public boolean isViewFromObject(View view,
                                    Object object) {
        // The page key is the view, so identity is all that is needed.
        return view == object;
    }
    
    /**
     * This maps 0 to 4 onto the fragment's views; any other position throws.
     */
    private @NotNull View viewAtPosition(int position) {
        View result;
        switch (position) {
        case 0:
            result = mgWelcomeFragment.getLoginView();
            break;
        case 1:
            result = mgWelcomeFragment.getInstitutionView();
            break;
        case 2:
            result = mgWelcomeFragment.getProfileView();
            break;
        case 3: 
            result = mgWelcomeFragment.getRegisterView();
            break;
        case 4: 
            result = mgWelcomeFragment.getEULAView();
            break; 
        default:
            throw new IllegalArgumentException("Invalid position in tutorial: " + position);
        }
            
        return result;
    }
    
    @Override
    public @Nullable Object instantiateItem(@NotNull ViewGroup container,
                                            int position) {
        View view = viewAtPosition(position);
        // The view is inserted at the child index equal to its page position.
        container.addView(view, position);
        return view;
    }
    
    @Override
    public void destroyItem(@NotNull ViewGroup container,
                            int position,
                            Object object) {

        // Only the container loses the view; the next instantiateItem for that page adds back
        // whatever the fragment's getter returns.
        container.removeView((View) object);
    }
}
