/*
 * Base screen that keeps its own stack of sub-activities in substates. pushActivity adds to the
 * top and popActivity removes it, ignoring an empty stack. getCurrentActivity returns the top
 * entry, or this state itself when nothing is pushed. onKeyDown is overridden so key handling is
 * left to subclasses.
 */
package de.weltavex.states;

import android.app.Activity;
import android.view.KeyEvent;

import java.util.ArrayList;

public abstract class State extends Activity {

    public ArrayList<Activity> substates = new ArrayList<Activity>();

    protected State() {}
    
    public Activity getCurrentActivity() {
        if (substates.size()!=0)
            return substates.get(substates.size() - 1);
        else
            return this;
    }
    
    public void stateSelected() {}
    
    public void pushActivity(Activity activity) {
        substates.add(activity);
    }
    
    public void popActivity() {
        if (substates.size()>=1)
            substates.remove(substates.size()-1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling the Activity default, so every key counts as unhandled
        // unless a subclass overrides this.
        return false;
    }
}
