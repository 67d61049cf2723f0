// Stand-in for the Android support library's Fragment (obfuscated name), on the framework's Fragment.
package android.support.v4.b;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class j extends Fragment {
    public View P;     // the view made by a(LayoutInflater, ViewGroup)
    public boolean H;  // hidden
    public boolean J;  // flag the pages set when making their view

    // Makes the fragment's view
    public View a(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    // The page resumes
    public void o() {
    }

    // Attached to its context
    public void a(Context context) {
    }

    public final Activity g() {
        return getActivity();
    }

    public final boolean h() {
        return isAdded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        P = a(inflater, container);
        return P;
    }

    @Override
    public void onResume() {
        super.onResume();
        o();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        a(context);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        H = hidden;
    }
}
