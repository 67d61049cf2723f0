/*
 * Contract for anything that can be asked to reload its content through one refresh call.
 */
package es.syvivex.wificomm;

public interface Refreshable
{
	void refresh();
}
