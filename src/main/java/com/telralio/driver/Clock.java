/*
 * Shows and accumulates three elapsed-time counters held in Constants, loadingTime, waitingTime
 * and unloadingTime, in milliseconds. onCreateView binds static view references and prints the
 * stored totals. clocksAndTimers then runs a once-a-second Handler loop that adds the real time
 * since its previous tick to whichever counter matches Constants.appState and refreshes that
 * button. stopClocksAndTimers clears the shared flag so the loop stops after its current tick.
 */
package com.telralio.driver;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

	public class Clock extends Fragment {
		/**
		 * Static so the static start method can reach and cancel the single running loop without a
		 * fragment instance.
		 */
		private static Handler handler;
		static Button loadTime;
		static Button clock;
		static Button waitTime;
		static TextView lctime;
		static TextView wctime;
		static TextView cctime;


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_clock, container,
					false);
			clock =(Button)rootView.findViewById(R.id.trackingClock);
			loadTime =(Button)rootView.findViewById(R.id.loadingTime);
			waitTime =(Button)rootView.findViewById(R.id.waitingTime);
			lctime=(TextView)rootView.findViewById(R.id.lctime);
			wctime=(TextView)rootView.findViewById(R.id.wctime);
			cctime=(TextView)rootView.findViewById(R.id.cctime);
			// Example: 3725000 ms gives 3725 s, 62 min and 1 h, and after the remainders 5 s and 2
			// min, shown unpadded as 1:2:5.
			long seconds=Constants.loadingTime/1000;
			long minutes=seconds/60;
		    long hours=minutes/60;
		    seconds=seconds%60;
			minutes=minutes%60;
			loadTime.setText(hours+":"+minutes+":"+seconds);
			seconds = Constants.waitingTime/1000;
			minutes = seconds/60;
			hours = minutes/60;
			seconds=seconds%60;
			minutes=minutes%60;
			waitTime.setText(hours+":"+minutes+":"+seconds);
			seconds = Constants.unloadingTime/1000;
			minutes = seconds/60;
			hours = minutes/60;
			seconds=seconds%60;
			minutes=minutes%60;
			clock.setText(hours+":"+minutes+":"+seconds);
			return rootView;
		}

		/**
		 * Only one timer runs at a time; calling this again while one is running ends that loop
		 * before the new one starts.
		 */
		public static void clocksAndTimers() {
			Constants.clocksAndTimer = true;
			final long startTime = SystemClock.uptimeMillis();
			if(handler!=null)handler.removeCallbacksAndMessages(null);
			// Created on the calling thread, which must have a Looper. The loop writes to the
			// static views set in onCreateView, so a fragment view must exist before a tracked
			// state is reached.
			handler = new Handler();
			handler.post(new Runnable() {
				long currentTime;
				long timeGap;
				long seconds;
				long minutes;
				long hours;
				public void run() {
					// timeGap first holds the previous elapsed value and then becomes the
					// difference. On the first tick both are 0; ticks at 1000 and 2004 ms then add
					// 1000 and 1004. Measuring the real gap rather than adding a fixed 1000 keeps
					// totals right when a post runs late.
					timeGap = currentTime;
					currentTime = SystemClock.uptimeMillis() - startTime;
					timeGap = currentTime-timeGap;
					// Any other state adds nothing, but the loop keeps running.
					if(Constants.appState.equals("loading")){
						Constants.loadingTime += timeGap;
						seconds = Constants.loadingTime/1000;
						minutes = seconds/60;
						hours = minutes /60;
						seconds = seconds % 60;
						minutes = minutes % 60;
						String hour = ""+hours;
						String minute = ""+minutes;
						String second = ""+seconds;
						// Pads each part to two digits, so the running display reads 01:02:05 for
						// the same 3725000 ms; hours of 100 or more still show three digits.
						if(hours<10)hour="0"+hour;
						if(minutes<10)minute="0"+minute;
						if(seconds<10)second="0"+second;
						loadTime.setText(hour + ":" + minute + ":" + second);
					}
					else if(Constants.appState.equals("waiting")){
						Constants.waitingTime += timeGap;
						seconds = Constants.waitingTime/1000;
						minutes = seconds/60;
						hours = minutes /60;
						seconds = seconds % 60;
						minutes = minutes % 60;
						String hour = ""+hours;
						String minute = ""+minutes;
						String second = ""+seconds;
						if(hours<10)hour="0"+hour;
						if(minutes<10)minute="0"+minute;
						if(seconds<10)second="0"+second;
						waitTime.setText(hour + ":" + minute + ":" + second);

					}
					else if(Constants.appState.equals("unloading")){
						Constants.unloadingTime += timeGap;
						seconds = Constants.unloadingTime/1000;
						minutes = seconds/60;
						hours = minutes /60;
						seconds = seconds % 60;
						minutes = minutes % 60;
						String hour = ""+hours;
						String minute = ""+minutes;
						String second = ""+seconds;
						if(hours<10)hour="0"+hour;
						if(minutes<10)minute="0"+minute;
						if(seconds<10)second="0"+second;
						clock.setText(hour + ":" + minute + ":" + second);
					}
					// Checked on every tick, so stopClocksAndTimers takes effect at the next tick,
					// up to a second later.
					if(Constants.clocksAndTimer)handler.postDelayed(this, 1000);
					else handler.removeCallbacks(this);
				}
			});
		}
		public static  void stopClocksAndTimers(){
			Constants.clocksAndTimer = false;
		}


	}
