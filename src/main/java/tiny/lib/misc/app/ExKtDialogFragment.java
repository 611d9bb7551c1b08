/*
 * Dialog fragment that keeps a list of binding delegates and calls reset() on each one every time
 * its view is built, before the base class creates that view.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tiny.lib.misc.app.binding.BindingDelegates;

public class ExKtDialogFragment extends ExDialogFragmentBase implements
	  BindingDelegates.DelegateHost {

    private final ArrayList<BindingDelegates.ViewDelegate<?,?>> actions = new ArrayList<>();

    /**
     * Returns the live list, so delegates added to it take part in later resets.
     */
    @Override
    public ArrayList<BindingDelegates.ViewDelegate<?,?>> getDelegates() {return actions;}

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle args){
        for(BindingDelegates.ViewDelegate<?,?> d:getDelegates()){ d.reset();}
        return super.onCreateView(inflater,container,args);
    }
}
