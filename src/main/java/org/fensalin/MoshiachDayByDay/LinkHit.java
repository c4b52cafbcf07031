package org.fensalin.MoshiachDayByDay;

/**
 * Where draw placed one link row: x is the row's vertical position and run is its line.
 */
class LinkHit {
	int x;
	TextLine run;
}
