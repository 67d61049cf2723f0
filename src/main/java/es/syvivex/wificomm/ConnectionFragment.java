package es.syvivex.wificomm;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

// Wifi conection Panel, wich displays everything nedded asociated with the managment of conections
public final class ConnectionFragment extends android.support.v4.app.Fragment {
    public ProgressBar rmsProgressBar;
    static String TAG = "ConectionFragment";
    MainActivity activity;
    SeekBar seekBar;
    TextView titleText;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (this.activity != null && this.activity.wifiService != null && this.activity.wifiService.isChatActive()) {
            this.activity.wifiService.bindRmsBar();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        J = true;
        return layoutInflater.inflate(R.layout.connection_fragment, viewGroup, false);
    }

    //Called when the page resumes; it is again the users page of the activity and the adapter
    @Override
    public final void onResume() {
        super.onResume();
        this.activity.pagerAdapter.connectionFragment = this;
        this.activity.connectionFragment = this;
        this.titleText = getView().findViewById(R.id.capture_config_title);
        this.seekBar = getView().findViewById(R.id.rmsSeekBar);
        this.rmsProgressBar = getView().findViewById(R.id.rmsbar);
        if (this.activity != null && this.activity.wifiService != null && this.activity.wifiService.isChatActive()) {
            this.activity.wifiService.bindRmsBar();
        }

        //On the preferences panel, we can move on the sensitivity slider
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            boolean tracking;
            int progressAtStart;

            //After the user has finished moving the seekbar, we notify the service
            public final void onStopTrackingTouch(SeekBar seekBar) {
                this.tracking = false;
                if (seekBar.getProgress() != this.progressAtStart) {
                    activity.wifiService.cutAmplitude = seekBar.getProgress();
                    activity.cutAmplitude = seekBar.getProgress();
                }
            }

            //When the user starts moving the seekbar, we get the initial progrress
            public final void onStartTrackingTouch(SeekBar seekBar) {
                this.tracking = true;
                this.progressAtStart = seekBar.getProgress();
            }

            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }
}
