/*
 * List fragment variant whose onCreateView first calls reset() on all registered binding
 * delegates, then defers to ExListFragmentBase for the view.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tiny.lib.misc.app.binding.BindingDelegates;

public class ExKtListFragment extends ExListFragmentBase implements
	  BindingDelegates.DelegateHost {

    private final ArrayList<BindingDelegates.ViewDelegate<?,?>> actions = new ArrayList<>();

    /**
     * The returned list is the field itself, so additions persist and are reset on every view
     * rebuild.
     */
    @Override
    public ArrayList<BindingDelegates.ViewDelegate<?,?>> getDelegates() {return actions;}

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle args){
        for(BindingDelegates.ViewDelegate<?,?> d:getDelegates()){ d.reset();}
        return super.onCreateView(inflater,container,args);
    }
}
