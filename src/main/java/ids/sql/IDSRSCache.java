package ids.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * Manages the local cache of fetched rows.
 */
public class IDSRSCache extends Thread
{
	private IDSStatement stmt;
	private boolean dead, revs, scrl;
	private byte[][][] cache;
	private int[] stats;
	private int cRow;		/* current client row of cache */
	private int cPos;		/* current position of cache */
	private int cEnd;		/* last position in cache */
	private int nRow;		/* count of rows waiting at client */
	private int want;		/* number of rows requested */
	/**
	 * -1 means a client waits for the filler to pause, 0 means filling, above 0 means parked.
	 */
	private int idle;		/* idle state of the filling thread */
	private int size;		/* size of cache */
	private Throwable xcept;

	protected IDSRSCache(IDSResultSet rs)
	{
		stmt = rs.stmt;
		size = stmt.getCacheSize();
		cache = new byte[size][stmt.getColumnCount()][];
		stats = new int[size];
		scrl = stmt.rsType > ResultSet.TYPE_FORWARD_ONLY;
		// A scrolling cache starts at -2, which run() skips, so nothing is fetched until flush
		// sets a position; a forward cache starts at -1 so the first row lands in slot 0.
		cPos = cEnd = (scrl) ? -2 : -1;
	}

	protected void anchor(IDSSocket s)
	throws SQLException
	{
		try {
			// With n of 0 a scrolling cache always takes the miss path, which returns the encoded
			// count of rows read ahead of the client.
			int i = this.fetch(null, 4, 0);
			// Decodes the miss value: -6 gives 3, -5 gives -2, -1 gives 0.
			i = ((i & 1) == 0) ? -(i >> 1) : i + 1 >> 1;
			if (i != 0) {
				synchronized (s.lock) {
					s.request(65);
					// Moves the server cursor back over the rows read ahead, then drops them from
					// the cache.
					s.sendInt(-i);
				}
				cEnd = cPos;
			}
		}
		catch (Exception e) {throw new SQLException(e.toString());}
	}

	public synchronized void close()
	{
		// If the cache is currently filling, wait until it goes idle or dies.
		try {
			// Interrupting only once the filler is parked keeps it from being stopped between a
			// request and its reply.
			while (!dead && idle <= 0) {
				idle = -1;
				wait(10);
			}
		}
		catch (InterruptedException e) {}
		interrupt();
	}

	/* ================================================
	 * The client uses this method to claim rows.
	 * ================================================ */

	public int fetch(IDSResultSet rs, int dir, int n)
	throws Exception
	{
		int need, avail, pos = 0;

		// For a simple forward cursor, we always want just one more row.  For a
		// scrolling cursor, we will sort out how many rows we need later.
		if (!scrl) {
			need = 1;
		}
		else {
			need = -1;
			if (cPos >= -1 && (n & 0x7fffffff) != 0) {
				need = (dir != 3) ? cPos + n :
					(cRow ^ n) < 0 ? -1 : n - ((revs) ? cRow - size + 1 : cRow);
			}
			// Detect cache miss.
			if (need < 0 || need >= size) {
				synchronized (this) {
					while (!dead && idle <= 0) {
						idle = -1;
						wait(10);
					}
					// Pre-compute inverse (debiased)
					n = (dir != 3) ? cEnd - cPos : 0;
					// The result is always negative: even for a positive gap, odd otherwise, so it
					// never looks like a column count or 0.
					return (n > 0) ? -n << 1 : (n << 1) - 1;
				}
			}
			pos = need;
			// Rows that must be cached to reach the slot; reverse fills from size - 1 downward, so
			// with size 10 slot 7 needs 3.
			need = (revs) ? size - need : need + 1;
		}

		synchronized (this) {
			while (nRow < need && !dead && idle <= 0) {
				want = need;
				wait(10);
			}
			avail = nRow;
		}

		// We either ran out of rows at end of result set or driver is dead.
		if (avail < need) {
			if (xcept != null) {
				if (xcept instanceof Exception) throw (Exception)xcept;
				throw new Exception(xcept.toString());
			}
			return 0;
		}

		if (scrl) cPos = pos;
		else if (++cPos >= size) cPos = 0;
		IDSColumn[] c = rs.columns;
		byte[][] row = cache[cPos];
		rs.rowStat = stats[cPos];
		// Column 0 is unused; column i takes cached value i - 1.
		for (int i = c.length; --i > 0; ) {
			c[i].binary = row[i-1];
			c[i].szValue = null;
		}

		if (!scrl) {
			synchronized (this) {
				nRow--;
				// Wakes the parked filler once half the ring is free.
				if (idle > 0 && nRow <= size >> 1) {
					idle = 0;
					notify();
				}
			}
		}
		return c.length - 1;
	}

	/* ================================================
	 * The row cache and its methods
	 * ================================================ */

	/*
	 * Called only by the client to flush a row into the cache, or to reset the
	 * cache when positioned before the first or after the last row.
	 */
	protected void flush(IDSResultSet rs, boolean update)
	throws SQLException
	{
		if (rs.getRow() != 0) {
			if (!update) {
				revs = rs.stmt.rsHint == ResultSet.FETCH_REVERSE;
				// Re-anchors the cache on the current row, holding just that row.
				cEnd = cPos = (revs) ? size - 1 : 0;
				cRow = rs.currentRow;
				nRow = 1;
			}
			byte[][] row = cache[cPos];
			IDSColumn[] c = rs.columns;
			for (int i = c.length; --i > 0; ) row[i-1] = c[i].binary;
			stats[cPos] = rs.rowStat;
			if (update) {
				// Rows read ahead past this slot are dropped.
				cEnd = cPos;
				return;
			}
		}
		else {
			if (rs.isBeforeFirst()) {
				cEnd = cPos = -1;
				if (revs || cRow != 1) {
					revs = false;
					cRow = 1;
				}
				else return;
			}
			else if (rs.isAfterLast()) {
				// At size, a reverse fill begins at slot size - 1, and cRow -1 counts rows from
				// the end.
				cEnd = cPos = size;
				if (!revs || cRow != -1) {
					revs = true;
					cRow = -1;
				}
				else return;
			}
			else return;
			nRow = 0;
		}
		// Wake the filling thread.
		synchronized (this) {
			idle = 0;
			notify();
		}
	}

	public void run()
	{
		int c, n, size = this.size;
		try {
			loop: for ( ; ; ) {
				if (cEnd > -2) {
					synchronized (stmt.lock) {
						stmt.request(69);
						// A negative count asks the server for rows in reverse.
						stmt.sendInt(revs ? -size : size);
						stmt.verify(200);
						for (c = 0; c < size; ) {
							if ((n = stmt.readInt()) < 0) break;
							if (revs) {if (--cEnd < 0) cEnd = this.size - 1;}
							else if (++cEnd >= this.size) cEnd = 0;
							byte[][] row = cache[cEnd];
							// One value more than there are columns means the row starts with a
							// status int.
							if (n > row.length) {
								stats[cEnd] = stmt.readInt();
								n--;
							}
							for (int i = 0; i < n; i++) row[i] = stmt.readArray();
							synchronized (this) {
								nRow++;
								if (want > 0 && nRow >= want) {
									want = 0;
									notify();
								}
								c++;
							}
						}
						// If the server ran out of rows, a forward cursor is
						// done; a scrolling cursor steps cEnd to re-align with
						// the server.
						if (c < size) {
							if (!scrl) break loop;
							cEnd = (revs) ? cEnd - 1 : cEnd + 1;
						}
					}
				}
				synchronized (this) {
					// A forward cursor keeps filling until more than half the ring is full; a
					// scrolling one parks after each fill until flush wakes it.
					if (scrl || nRow > this.size >> 1) {
						if (idle++ < 0) {
							idle = 1;
							notify();
						}
						if (want > 0) {
							want = 0;
							notify();
						}
						wait();
					}
					// The next fill asks only for the free slots.
					size = this.size - nRow;
				}
			}
		}
		catch (Throwable e) {xcept = e;}
		dead = true;
	}
}
