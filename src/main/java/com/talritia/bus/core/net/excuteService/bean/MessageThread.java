/*
 * A worker loop that drains a shared list of TalritiaClientBean items. addMsgs appends beans from
 * other threads, while run polls forever and never returns. Each pass handles up to ten beans from
 * the head of the list, then sleeps 10 ms, whether or not work was found.
 */
package com.talritia.bus.core.net.excuteService.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageThread implements Runnable {
	private List<TalritiaClientBean> msgs = Collections.synchronizedList(new ArrayList<TalritiaClientBean>());
	private static final long SLEEP_TIME = 10; 
	private static final int SLEEP_NUM = 10;
	
	public void run() {
		this.start();
	}

	public void addMsgs(TalritiaClientBean msg) {
		msgs.add(msg);
	}

	private void start() {
		while (true) {
			if (msgs != null && !msgs.isEmpty() && msgs.size() > 0) {
				int forNum = msgs.size();
				// process at most SLEEP_NUM messages per pass
				if (forNum > SLEEP_NUM) {
					forNum = SLEEP_NUM;
				}
				List<TalritiaClientBean> removes = new ArrayList<TalritiaClientBean>();
				for (int i = 0; i < forNum; i++) {
					try {
						// Each bean runs once: it is removed even when received throws. removeAll
						// also drops every equal entry.
						removes.add(msgs.get(i));
						msgs.get(i).received();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				// Beans added by addMsgs during the pass stay queued, since only the handled ones
				// are removed.
				msgs.removeAll(removes);
				try {
					Thread.sleep(SLEEP_TIME);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
