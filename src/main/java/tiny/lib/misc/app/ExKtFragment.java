/*
 * Fragment that owns its binding delegates, resets every one of them at the start of each
 * onCreateView, and then lets ExFragmentBase build the view.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tiny.lib.misc.app.binding.BindingDelegates;

public class ExKtFragment extends ExFragmentBase implements
	  BindingDelegates.DelegateHost {

    private final ArrayList<BindingDelegates.ViewDelegate<?,?>> actions = new ArrayList<>();

    /**
     * Hands out the list itself rather than a copy, so adding to it registers a delegate.
     */
    @Override
    public ArrayList<BindingDelegates.ViewDelegate<?,?>> getDelegates() {return actions;}

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle args){
        for(BindingDelegates.ViewDelegate<?,?> d:getDelegates()){ d.reset();}
        return super.onCreateView(inflater,container,args);
    }
}
