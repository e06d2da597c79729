/*
 * Holds a client string, a now string and two string lists; init replaces null fields with empty
 * values, and the copy constructor gives the copy its own lists.
 */
package net.lanbeno.waiting.lib;

import java.util.ArrayList;

public class Waits implements InitObject {

	public String client;
	public String now;
	public ArrayList<String> list;
	public ArrayList<String> keep;

	public Waits(Waits w) {
		client = w.client;
		now = w.now;
		list = new ArrayList<>();
		list.addAll(w.list);
		keep = new ArrayList<>();
		keep.addAll(w.keep);
	}

	public Waits() {
		init();
	}

	@Override
	public void init() {
		if (client == null)
			client = "";
		if (now == null)
			now = "";
		if (list == null)
			list = new ArrayList<>();
		if (keep == null)
			keep = new ArrayList<>();
	}

}
