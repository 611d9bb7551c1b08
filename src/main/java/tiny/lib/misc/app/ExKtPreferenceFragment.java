/*
 * Preference fragment that keeps a list of binding delegates, resets each one whenever
 * onCreateView runs, and only then asks ExPreferenceFragment for the view.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tiny.lib.misc.app.binding.BindingDelegates;

public class ExKtPreferenceFragment extends ExPreferenceFragment implements
	  BindingDelegates.DelegateHost {

    private final ArrayList<BindingDelegates.ViewDelegate<?,?>> actions = new ArrayList<>();

    /**
     * Exposes the backing list itself, so callers register delegates by adding to it.
     */
    @Override
    public ArrayList<BindingDelegates.ViewDelegate<?,?>> getDelegates() {return actions;}

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle args){
        for(BindingDelegates.ViewDelegate<?,?> d:getDelegates()){ d.reset();}
        return super.onCreateView(inflater,container,args);
    }
}
