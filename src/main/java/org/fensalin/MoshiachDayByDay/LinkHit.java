package org.fensalin.MoshiachDayByDay;

/**
 * Where draw placed one link row: y is the row's vertical position and run is its line.
 */
class LinkHit {
	int y;
	TextLine run;
}
