/*
 * Decides whether a peer's socket address should be ignored, either by exact IP match or by an
 * inclusive port range, depending on the type fixed at construction. Only the rule for the chosen
 * type is checked, and the other mode's settings are kept but have no effect.
 */
package cn.com.brivotia.netcert.framework.transport.chanel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

public class HealthChecker {

	public enum IgnoreType {

		IP, PORT
	}

	private IgnoreType type;

	private Set<String> ignoreIP = new HashSet<>();

	private int ignorePortFloor = 0;

	private int ignorePortCeil = 0;

	public HealthChecker(IgnoreType type) {
		this.type = type;
	}

	public void addIgnoreIP(String ip) {
		this.ignoreIP.add(ip);
	}

	public boolean shouldIgnore(SocketAddress sa) {
		// Expects an InetSocketAddress; any other SocketAddress type throws ClassCastException
		// here.
		InetSocketAddress isa = (InetSocketAddress) sa;

		if (IgnoreType.IP.equals(type)) {
			return ignoreIP.contains(isa.getAddress().getHostAddress());
		} else {
			int port = isa.getPort();
			// Both bounds default to 0, so if neither is set only port 0 matches. With floor 8000
			// and ceil 8010, ports 8000 through 8010 are ignored, and a floor above the ceil
			// matches nothing.
			return ignorePortFloor <= port && port <= ignorePortCeil;
		}
	}

	public int getIgnorePortFloor() {
		return ignorePortFloor;
	}

	public void setIgnorePortFloor(int ignorePortFloor) {
		this.ignorePortFloor = ignorePortFloor;
	}

	public int getIgnorePortCeil() {
		return ignorePortCeil;
	}

	public void setIgnorePortCeil(int ignorePortCeil) {
		this.ignorePortCeil = ignorePortCeil;
	}

	public String[] getIgnoreIP() {
		return ignoreIP.toArray(new String[0]);
	}

	public IgnoreType getType() {
		return type;
	}
}
