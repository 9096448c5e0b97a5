/*
 * Gets domain keys from another app by broadcast and then, optionally, joins the matching
 * sub-domain. The constructor registers a receiver and sends the request; awaitDomain then polls
 * until the reply arrives or about five seconds pass. awaitDomain unregisters the receiver on both
 * paths, so each instance handles only one exchange.
 */
package drm2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jaltetix.drm.agent.FuhuDrmAgent;
import com.jaltetix.drm.agent.domain.FuhuDomain;

import app.io.DebugLog;

public class DomainReceiver { 
	public BroadcastReceiver receiver;
	public FuhuDomain domain;
	/**
	 * Volatile because the receiver writes it on the broadcast thread while awaitDomain polls it
	 * from another thread.
	 */
	public volatile boolean received = false;
	public Context context;
	public boolean autoJoin = true;
	public FuhuDrmAgent agent;
	
	public DomainReceiver(Context context, FuhuDrmAgent agent) {
		this.context = context;
		this.agent = agent;
		// 接收domain and kid key
		IntentFilter filter=new IntentFilter();
		filter.addAction("nabi.intent.action.RECEIVE_FUHU_KEY");
		// Builds a domain object from the four extras in the reply. Any extra that is missing
		// arrives as null and is caught later by the check in awaitDomain.
		receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("nabi.intent.action.RECEIVE_FUHU_KEY")) {
					String userKey = intent.getStringExtra("FUHU_USER_KEY");
					String kidKey = intent.getStringExtra("FUHU_KID_KEY");
					String pincode = intent.getStringExtra("FUHU_PINCODE");
					String didKey = intent.getStringExtra("FUHU_DID_KEY");
					
					domain = new FuhuDomain(userKey, kidKey, pincode, didKey);
					received = true;
					DebugLog. appendLog("DRM service receive domain info from Lumio.\n");
					DebugLog. appendLog("DRM service receive domain is " + userKey + ".\n");
					DebugLog. appendLog("DRM service receive su-domain is " + kidKey + ".\n");
				}
			}
		};
		
		// Registration happens before requestKey so that a fast reply is not missed.
		context.registerReceiver(receiver,filter);
		
		requestKey();
	}
	
	/**
	 * Must not run on the thread that delivers broadcasts, normally the main thread, or onReceive
	 * can never run while this sleeps and the call always times out.
	 */
	public FuhuDomain awaitDomain() throws Exception {
		// block其他動作,直到 broadcast 回來再繼續做下去
		int timeout = 5000;
		
		while (!received) {
			
			if (timeout > 0) {
				// Polls every 200 ms from a 5000 ms budget, so about 25 sleeps happen before the
				// timeout branch. An interrupt is only printed, and polling goes on.
				timeout -= 200;
				try {
					Thread.sleep(200);
				}
				catch(InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				context.unregisterReceiver(receiver);
				try {
					// This Exception is not an InterruptedException, so it escapes the catch and
					// ends the method with A002 after the receiver is unregistered.
					throw new Exception("A002");
				}
				catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		context.unregisterReceiver(receiver);
		
		// All four domain fields must be present; if any is null, A018 is thrown and nothing is
		// joined.
		if (domain.getDomainKey() == null || domain.getDomainId() == null || domain.getDomainUrl() == null || domain.getDomainName() == null) {
			throw new Exception("A018");
		}
		
		// 加入 domain and kid key
		if (autoJoin && domain.getDomainName() != null && domain.getDomainName().trim().length() > 0) {
			// Passes the domain id as the parent domain and the domain name as the sub-domain.
			SubDomainJoiner joiner = new SubDomainJoiner(domain.getDomainId(), domain.getDomainName());
			joiner.join(agent);
		} 

		return domain;
	}
	
	public void setAutoJoin(boolean b) {
		autoJoin = b;
	}
	
	public final void requestKey(){
		Intent intent = new Intent();
		intent.setAction("nabi.intent.action.REQUEST_FUHU_KEY");
		context.sendBroadcast(intent);
		DebugLog. appendLog("DRM service send broadcast to Lumio.\n");
	}
}
