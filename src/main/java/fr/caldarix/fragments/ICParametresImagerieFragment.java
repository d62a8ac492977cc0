/*
 * Settings screen for the imagery view: an aerial-image switch, a choice of four radar types, an
 * animation-time slider and a legend switch, each stored as a string in ICAppPreferences. The
 * creator must set imagerieFragment, because the switch and radio changes call back into it to
 * refresh the map background, the legend or the finished state. Those changes then close this
 * screen with activity.back(false). Switch states are stored as "ok" or "ko", and the radar choice
 * as one of four fixed strings. initViews runs from both onActivityCreated and onResume, so
 * checked states and listeners are applied again each time the screen returns.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.utils.ICAppPreferences;

public class ICParametresImagerieFragment extends Fragment {
	/**
	 * Receives the refresh calls. It must be set before a switch or radio button is changed, since
	 * those listeners dereference it.
	 */
	public ICImagerieFragment imagerieFragment;
	
	private ICMainActivity activity;
	private ICAppPreferences preferences;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (ICMainActivity)context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_parametres_imagerie, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		initViews();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		initViews();
	}
	
	public void initViews()
	{
		//
		// Back
		ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});
		//
		// Préférences
		preferences = new ICAppPreferences(activity);
		//
		// Image Aerienne
		final Switch imageAeriennenSwitch = (Switch)getView().findViewById(R.id.imageAerienneSwitch);
		View imageAeriennenSwitchLayout = getView().findViewById(R.id.imageAerienneSwitchContainer);
		boolean imageAerienneEnabled = false;
		// Any stored value other than "ok", including no value at all, shows the switch as off.
		if(preferences.getVariable("imagerie_image_aerienne") != null && preferences.getVariable("imagerie_image_aerienne").equals("ok"))
		{
			imageAerienneEnabled = true;
		}
		// The aerial switch refreshes the map background but not the legend; the legend switch
		// below passes the opposite pair of flags.
		SwitchOnClickListener switchOnClickListener = new SwitchOnClickListener(imageAerienneEnabled, imageAeriennenSwitch, "imagerie_image_aerienne", true, false);
		imageAeriennenSwitch.setChecked(imageAerienneEnabled);
		// The row container and the switch share one listener instance, so a tap on either toggles
		// the same remembered state.
		imageAeriennenSwitchLayout.setOnClickListener(switchOnClickListener);
		imageAeriennenSwitch.setOnClickListener(switchOnClickListener);
		
		//
		// Type Radio
		final RadioButton type1Radio = (RadioButton)getView().findViewById(R.id.type1Radio);
		final RadioButton type2Radio = (RadioButton)getView().findViewById(R.id.type2Radio);
		final RadioButton type3Radio = (RadioButton)getView().findViewById(R.id.type3Radio);
		final RadioButton type4Radio = (RadioButton)getView().findViewById(R.id.type4Radio);
		
		// With no stored radar type, the first button is checked. A stored value outside the four
		// known strings leaves the buttons as the layout defines them.
		if(preferences.getVariable("type_radar") == null || preferences.getVariable("type_radar").equals("radaric"))
		{
			type1Radio.setChecked(true);
			type2Radio.setChecked(false);
			type3Radio.setChecked(false);
			type4Radio.setChecked(false);
		}
		else if(preferences.getVariable("type_radar").equals("colorac60radaric"))
		{
			type1Radio.setChecked(false);
			type2Radio.setChecked(true);
			type3Radio.setChecked(false);
			type4Radio.setChecked(false);
		}
		else if(preferences.getVariable("type_radar").equals("ac3hradaric"))
		{
			type1Radio.setChecked(false);
			type2Radio.setChecked(false);
			type3Radio.setChecked(true);
			type4Radio.setChecked(false);
		}
		else if(preferences.getVariable("type_radar").equals("ac24hradaric"))
		{
			type1Radio.setChecked(false);
			type2Radio.setChecked(false);
			type3Radio.setChecked(false);
			type4Radio.setChecked(true);
		}
		
		RadioGroup typeRadioGroup = (RadioGroup)getView().findViewById(R.id.typeRadio);
		// Any checked change saves the string for that button, tells the imagery fragment its
		// refresh has finished, and leaves this screen.
		typeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == type1Radio.getId())
				{
					preferences.saveVariable("type_radar", "radaric");
				}
				else if(checkedId == type2Radio.getId())
				{
					preferences.saveVariable("type_radar", "colorac60radaric");
				}
				else if(checkedId == type3Radio.getId())
				{
					preferences.saveVariable("type_radar", "ac3hradaric");
				}
				else if(checkedId == type4Radio.getId())
				{
					preferences.saveVariable("type_radar", "ac24hradaric");
				}
				imagerieFragment.refreshFinished();
				activity.back(false);
			}
		});
		//
		// Temps Animation
		SeekBar seekBar = (SeekBar)getView().findViewById(R.id.seekBar);
		// Twelve positions, 0 to 11, each worth 250 ms. Progress p stands for 3000 - 250 * p ms,
		// so 0 gives 3000 ms and 11 gives 250 ms.
		seekBar.setMax(11);
		if(preferences.getVariable("imagerie_animation_time") == null)
		{
			// Seeds a default of 1500 ms on first use, so the parse below has a number to read.
			preferences.saveVariable("imagerie_animation_time", "1500");
		}
		// Inverse of the listener's mapping. For example, the default 1500 gives (3000 - 1500) /
		// 250 = 6.
		int duree = (int)(3000 - Integer.parseInt(preferences.getVariable("imagerie_animation_time"))) / 250;
		seekBar.setProgress(duree);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// For example, progress 4 stores 3000 - 1000 = 2000. A result of zero is replaced
				// by 250 ms, and the value is saved as a decimal string.
				int animation_time = 3000 - (int)(progress * 250);
				if(animation_time == 0)
				{
					animation_time = 250;
				}
				preferences.saveVariable("imagerie_animation_time", animation_time + "");
			}
		});
		//
		// Légende
		final Switch legendeSwitch = (Switch)getView().findViewById(R.id.legendeSwitch);
		View legendeSwitchLayout = getView().findViewById(R.id.legendeSwitchContainer);
		boolean legendEnabled = false;
		if(preferences.getVariable("imagerie_legend") != null && preferences.getVariable("imagerie_legend").equals("ok"))
		{
			legendEnabled = true;
		}
		legendeSwitch.setChecked(legendEnabled);
		// The legend switch refreshes only the legend, not the map background.
		SwitchOnClickListener switchOnClickListenerLegende = new SwitchOnClickListener(legendEnabled, legendeSwitch, "imagerie_legend", false, true);
		legendeSwitchLayout.setOnClickListener(switchOnClickListenerLegende);
		legendeSwitch.setOnClickListener(switchOnClickListenerLegende);
	}
	
	/**
	 * Toggles one on/off preference. It keeps its own copy of the state instead of reading the
	 * switch, which is why the row and the switch must share one instance.
	 */
	protected class SwitchOnClickListener implements View.OnClickListener
	{
		private boolean current_status;
		private Switch sw;
		private String pref_name;
		private boolean should_refresh_fond;
		private boolean should_refresh_legend;
		
		public SwitchOnClickListener(boolean current_status, Switch sw, String pref_name, boolean should_refresh_fond, boolean should_refresh_legend) {
			this.current_status = current_status;
			this.sw = sw;
			this.pref_name = pref_name;
			this.should_refresh_fond = should_refresh_fond;
			this.should_refresh_legend = should_refresh_legend;
		}
		
		@Override
		public void onClick(View v) {
			// Flips the remembered state and writes "ok" or "ko" under pref_name. It then runs the
			// requested refreshes and closes the settings screen.
			if(this.current_status)
			{
				this.sw.setChecked(false);
				this.current_status = false;
				preferences.saveVariable(pref_name, "ko");
			}
			else
			{
				this.sw.setChecked(true);
				this.current_status = true;
				preferences.saveVariable(pref_name, "ok");
			}
			if(should_refresh_fond)
			{
				imagerieFragment.refreshMapFond();
			}
			if(should_refresh_legend)
			{
				imagerieFragment.refreshLegend();
			}
			activity.back(false);
		}
	}
}
