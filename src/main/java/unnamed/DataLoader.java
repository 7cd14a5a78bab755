/*
 * Downloads data and images on a background thread and hands each reply to
 * ProgressSaver.connection, choosing the requests from ProgressSaver.saveMode, connected, offline
 * and resume. For each request, it builds name/value params with buildParams and flushes
 * ProgressSaver. It then fetches through connection.fetchSecure when useNetwork is 1, or through
 * the static Connection.fetch otherwise. The UTF-8 text is stored in a numbered slot if canStore
 * accepts it; otherwise an empty string is stored there. After a stored reply, loadEntries walks
 * itemRows and fetches each row's images, and run always ends by setting done, clearing
 * Connection.busy, flushing and calling setState(1).
 */
package unnamed;

import java.util.Vector;

/** Background worker that fetches data and images from the server and hands them to the connection for storing. */
public final class DataLoader implements Runnable
{
    public static int         stage            = 0;
    public static int         count            = 0;
    /**
     * Image fetched for the current type-1 row; null when the fetch returned nothing.
     */
    private byte[]            iconBytes        = null;
    /**
     * Image fetched for the current type-2 row.
     */
    private byte[]            thumbBytes       = null;
    /**
     * Decoded text of the last reply for each request kind; each is set to "" before decoding, so
     * a null reply leaves it empty.
     */
    private String            resultA;
    private String            resultB;
    private String            resultC;
    private String            resultD;
    private String            resultE;
    private String            resultF;
    /**
     * Card data shared with other code: loadEntries reads [0] as the card id sent with image
     * requests and [6] as the row count.
     */
    public static String[]    cardIds          = new String[8];
    /**
     * Ids of the items whose images the resume path fetches one by one.
     */
    public static String[]    itemIds;
    /**
     * One Vector per row; element 0 of each is the row Vector that loadEntries reads.
     */
    public static Vector[]    itemRows;
    public static String[]    lists;
    /**
     * Images gathered for one row before store; a new Vector is made each time, so nothing carries
     * over from the row before.
     */
    private Vector            pending;
    /**
     * Alternate image for the current row, fetched only when the row's alternate id is not "-1".
     */
    private byte[]            altBytes         = null;


    /**
     * Exactly one branch runs for saveMode 1 or 3; any other saveMode makes no request and goes
     * straight to the final steps.
     */
    public final void run()
    {
        try
        {
            byte[] reply;

            // Reached only when connected or not offline, so every persist flag !autoSave ||
            // connected || !offline passed in this branch is true.
            if (ProgressSaver.saveMode == 1 && (ProgressSaver.connected || !ProgressSaver.offline))
            {
                // Card servers[0] with item "-1": the reply goes to slot 8, then to loadEntries
                // with index 2.
                String[] params = buildParams(Connection.servers[0], "-1");

                // useNetwork 1 uses the connection's secure fetch on secureBase; any other value
                // uses Connection.fetch on baseUrl, and both append dataId.
                if (ProgressSaver.useNetwork == 1)
                {
                    Connection conn = ProgressSaver.connection;
                    ProgressSaver.flush();
                    reply = conn.fetchSecure(
                            ProgressSaver.buildUrl(new StringBuffer().append(Connection.secureBase).append(ProgressSaver.dataId).toString(), params, false), "");
                }
                else
                {
                    ProgressSaver.flush();
                    reply = Connection.fetch(
                            ProgressSaver.buildUrl(new StringBuffer().append(Connection.baseUrl).append(ProgressSaver.dataId).toString(), params, false), "");
                }

                resultA = "";

                // A null reply leaves "" for canStore to judge.
                if (reply != null) resultA = new String(reply, "UTF-8");

                if (ProgressSaver.connection.canStore(resultA, false, true))
                {
                    // Slot 8 takes this reply, and loadEntries then runs with index 2 and the same
                    // persist flag.
                    ProgressSaver.connection.store(!ProgressSaver.autoSave || ProgressSaver.connected || !ProgressSaver.offline, resultA, 8);
                    loadEntries(2, !ProgressSaver.autoSave || ProgressSaver.connected || !ProgressSaver.offline);
                }
                else
                {
                    // A rejected or missing reply still calls store with "" for slot 8, and
                    // loadEntries is skipped.
                    ProgressSaver.connection.store(!ProgressSaver.autoSave || ProgressSaver.connected || !ProgressSaver.offline, "", 8);
                }

                // Second request, with item "0": the reply goes to slot 7 and loadEntries runs
                // with index 1.
                String[] params2 = buildParams(Connection.servers[0], "0");

                if (ProgressSaver.useNetwork == 1)
                {
                    Connection conn = ProgressSaver.connection;
                    ProgressSaver.flush();
                    reply = conn.fetchSecure(
                            ProgressSaver.buildUrl(new StringBuffer().append(Connection.secureBase).append(ProgressSaver.dataId).toString(), params2, false), "");
                }
                else
                {
                    ProgressSaver.flush();
                    reply = Connection.fetch(
                            ProgressSaver.buildUrl(new StringBuffer().append(Connection.baseUrl).append(ProgressSaver.dataId).toString(), params2, false), "");
                }

                resultB = "";

                if (reply != null) resultB = new String(reply, "UTF-8");

                if (ProgressSaver.connection.canStore(resultB, false, true))
                {
                    ProgressSaver.connection.store(!ProgressSaver.autoSave || ProgressSaver.connected || !ProgressSaver.offline, resultB, 7);
                    loadEntries(1, !ProgressSaver.autoSave || ProgressSaver.connected || !ProgressSaver.offline);
                }
                else
                {
                    ProgressSaver.connection.store(!ProgressSaver.autoSave || ProgressSaver.connected || !ProgressSaver.offline, "", 7);
                }
            }
            else if (ProgressSaver.saveMode == 1 && ProgressSaver.resume)
            {
                // Reached only when not connected and offline, so each !autoSave || connected ||
                // !offline flag in this branch equals !autoSave. Card and item are both "0"; the
                // reply goes to slot 6 and loadEntries runs with index 0.
                String[] params3 = buildParams("0", "0");

                if (ProgressSaver.useNetwork == 1)
                {
                    Connection conn = ProgressSaver.connection;
                    ProgressSaver.flush();
                    reply = conn.fetchSecure(
                            ProgressSaver.buildUrl(new StringBuffer().append(Connection.secureBase).append(ProgressSaver.dataId).toString(), params3, false), "");
                }
                else
                {
                    ProgressSaver.flush();
                    reply = Connection.fetch(
                            ProgressSaver.buildUrl(new StringBuffer().append(Connection.baseUrl).append(ProgressSaver.dataId).toString(), params3, false), "");
                }

                resultD = "";

                if (reply != null) resultD = new String(reply, "UTF-8");

                // This is the only canStore call whose second argument is true.
                if (ProgressSaver.connection.canStore(resultD, true, true))
                {
                    // Slot 6 and loadEntries index 0 are used only on this resume path.
                    ProgressSaver.connection.store(!ProgressSaver.autoSave || ProgressSaver.connected || !ProgressSaver.offline, resultD, 6);
                    loadEntries(0, !ProgressSaver.autoSave || ProgressSaver.connected || !ProgressSaver.offline);
                }
                else
                {
                    ProgressSaver.connection.store(!ProgressSaver.autoSave || ProgressSaver.connected || !ProgressSaver.offline, "", 6);
                }

                // Replies for each item id in itemIds order, including nulls from failed fetches.
                Vector thumbs = new Vector();

                for (int t = 0; t < itemIds.length; t++)
                {
                    // Image request keyed by in = item id under card cardIds[0], sized to the
                    // screen.
                    String[] tParams = { "cn", ProgressSaver.userName, "ca", cardIds[0], "in",
                                         itemIds[t], "w", ProgressSaver.screenWidth, "h", ProgressSaver.screenHeight };

                    if (ProgressSaver.useNetwork == 1)
                    {
                        Connection conn = ProgressSaver.connection;
                        ProgressSaver.flush();
                        reply = conn.fetchSecure(
                                ProgressSaver.buildUrl(new StringBuffer().append(Connection.secureBase).append(ProgressSaver.imageId).toString(), tParams, false), "");
                    }
                    else
                    {
                        ProgressSaver.flush();
                        reply = Connection.fetch(
                                ProgressSaver.buildUrl(new StringBuffer().append(Connection.baseUrl).append(ProgressSaver.imageId).toString(), tParams, false), "");
                    }

                    // Inserting at t appends, because the Vector already holds t elements at this
                    // point.
                    thumbs.insertElementAt(reply, t);
                }

                // storeAll is skipped when there are no items; its flag !autoSave || connected
                // equals !autoSave here.
                if (itemIds.length != 0)
                {
                    ProgressSaver.connection.storeAll(thumbs, !ProgressSaver.autoSave || ProgressSaver.connected);
                }

                // Next come the same two requests as the online path, but for card cardIds[0]
                // instead of servers[0]: item "-1" to slot 8, then item "0" to slot 7.
                String[] params4 = buildParams(cardIds[0], "-1");

                if (ProgressSaver.useNetwork == 1)
                {
                    Connection conn = ProgressSaver.connection;
                    ProgressSaver.flush();
                    reply = conn.fetchSecure(
                            ProgressSaver.buildUrl(new StringBuffer().append(Connection.secureBase).append(ProgressSaver.dataId).toString(), params4, false), "");
                }
                else
                {
                    ProgressSaver.flush();
                    reply = Connection.fetch(
                            ProgressSaver.buildUrl(new StringBuffer().append(Connection.baseUrl).append(ProgressSaver.dataId).toString(), params4, false), "");
                }

                resultF = "";

                if (reply != null) resultF = new String(reply, "UTF-8");

                if (ProgressSaver.connection.canStore(resultF, false, true))
                {
                    ProgressSaver.connection.store(!ProgressSaver.autoSave || ProgressSaver.connected || !ProgressSaver.offline, resultF, 8);
                    loadEntries(2, !ProgressSaver.autoSave || ProgressSaver.connected || !ProgressSaver.offline);
                }
                else
                {
                    ProgressSaver.connection.store(!ProgressSaver.autoSave || ProgressSaver.connected || !ProgressSaver.offline, "", 8);
                }

                String[] params5 = buildParams(cardIds[0], "0");

                if (ProgressSaver.useNetwork == 1)
                {
                    Connection conn = ProgressSaver.connection;
                    ProgressSaver.flush();
                    reply = conn.fetchSecure(
                            ProgressSaver.buildUrl(new StringBuffer().append(Connection.secureBase).append(ProgressSaver.dataId).toString(), params5, false), "");
                }
                else
                {
                    ProgressSaver.flush();
                    reply = Connection.fetch(
                            ProgressSaver.buildUrl(new StringBuffer().append(Connection.baseUrl).append(ProgressSaver.dataId).toString(), params5, false), "");
                }

                resultE = "";

                if (reply != null) resultE = new String(reply, "UTF-8");

                if (ProgressSaver.connection.canStore(resultE, false, true))
                {
                    ProgressSaver.connection.store(!ProgressSaver.autoSave || ProgressSaver.connected || !ProgressSaver.offline, resultE, 7);
                    loadEntries(1, !ProgressSaver.autoSave || ProgressSaver.connected || !ProgressSaver.offline);
                }
                else
                {
                    ProgressSaver.connection.store(!ProgressSaver.autoSave || ProgressSaver.connected || !ProgressSaver.offline, "", 7);
                }
            }
            else if (ProgressSaver.saveMode == 1 && !ProgressSaver.resume)
            {
                // Not connected, offline and not resuming: the same two requests as the first
                // branch, but every persist flag is autoSave itself.
                String[] params6 = buildParams(Connection.servers[0], "-1");

                if (ProgressSaver.useNetwork == 1)
                {
                    Connection conn = ProgressSaver.connection;
                    ProgressSaver.flush();
                    reply = conn.fetchSecure(
                            ProgressSaver.buildUrl(new StringBuffer().append(Connection.secureBase).append(ProgressSaver.dataId).toString(), params6, false), "");
                }
                else
                {
                    ProgressSaver.flush();
                    reply = Connection.fetch(
                            ProgressSaver.buildUrl(new StringBuffer().append(Connection.baseUrl).append(ProgressSaver.dataId).toString(), params6, false), "");
                }

                resultA = "";

                if (reply != null) resultA = new String(reply, "UTF-8");

                if (ProgressSaver.connection.canStore(resultA, false, true))
                {
                    // persist here is autoSave, the opposite sense of the resume branch's
                    // !autoSave.
                    ProgressSaver.connection.store(ProgressSaver.autoSave, resultA, 8);
                    loadEntries(2, ProgressSaver.autoSave);
                }
                else
                {
                    ProgressSaver.connection.store(ProgressSaver.autoSave, "", 8);
                }

                String[] params7 = buildParams(Connection.servers[0], "0");

                if (ProgressSaver.useNetwork == 1)
                {
                    Connection conn = ProgressSaver.connection;
                    ProgressSaver.flush();
                    reply = conn.fetchSecure(
                            ProgressSaver.buildUrl(new StringBuffer().append(Connection.secureBase).append(ProgressSaver.dataId).toString(), params7, false), "");
                }
                else
                {
                    ProgressSaver.flush();
                    reply = Connection.fetch(
                            ProgressSaver.buildUrl(new StringBuffer().append(Connection.baseUrl).append(ProgressSaver.dataId).toString(), params7, false), "");
                }

                resultB = "";

                if (reply != null) resultB = new String(reply, "UTF-8");

                if (ProgressSaver.connection.canStore(resultB, false, true))
                {
                    ProgressSaver.connection.store(ProgressSaver.autoSave, resultB, 7);
                    loadEntries(1, ProgressSaver.autoSave);
                }
                else
                {
                    ProgressSaver.connection.store(ProgressSaver.autoSave, "", 7);
                }
            }
            else if (ProgressSaver.saveMode == 3)
            {
                // Card servers[0] with item servers[1]; the reply goes to slot 9, then to
                // loadEntries with index 3.
                String[] params8 = buildParams(Connection.servers[0], Connection.servers[1]);

                if (ProgressSaver.useNetwork == 1)
                {
                    Connection conn = ProgressSaver.connection;
                    ProgressSaver.flush();
                    reply = conn.fetchSecure(
                            ProgressSaver.buildUrl(new StringBuffer().append(Connection.secureBase).append(ProgressSaver.dataId).toString(), params8, false), "");
                }
                else
                {
                    ProgressSaver.flush();
                    reply = Connection.fetch(
                            ProgressSaver.buildUrl(new StringBuffer().append(Connection.baseUrl).append(ProgressSaver.dataId).toString(), params8, false), "");
                }

                resultC = "";

                if (reply != null) resultC = new String(reply, "UTF-8");

                if (ProgressSaver.connection.canStore(resultC, false, true))
                {
                    // Only this mode uses slot 9 and loadEntries index 3.
                    ProgressSaver.connection.store(ProgressSaver.autoSave, resultC, 9);
                    loadEntries(3, ProgressSaver.autoSave);
                }
                else
                {
                    ProgressSaver.connection.store(ProgressSaver.autoSave, "", 9);
                }
            }

            // done is set before any reload, so it is true whether or not a reload follows.
            ProgressSaver.done         = true;

            // Reloads only while reloadCount is below 2, so from 0 only the first two saveMode 1
            // runs reload.
            if (ProgressSaver.saveMode == 1 && ProgressSaver.reloadCount < 2)
            {
                ProgressSaver.reloadCount++;
                Connection.reload();
            }

            // busy is cleared after any reload, so it stays set until the reload call returns.
            Connection.busy            = false;
            ProgressSaver.flush();
            ProgressSaver.setState(1);
        }
        catch (Exception e)
        {
            // Any exception, such as a bad encoding, a parse error or a null array, ends the same
            // way but skips the reload, so busy is cleared and state 1 is set on failure too.
            ProgressSaver.done         = true;
            Connection.busy            = false;
            ProgressSaver.flush();
            ProgressSaver.setState(1);
        }
    }


    /**
     * Drops the shared arrays. cardIds, itemIds and itemRows must be filled again before run
     * reaches code that reads them; otherwise the NullPointerException ends the run through its
     * catch.
     */
    public static void reset()
    {
        itemIds  = null;
        lists    = null;
        cardIds  = null;
        itemRows = null;
    }


    /**
     * Walks the first cardIds[6] rows of itemRows, fetches each row's images and stores them in
     * slot with persist; only the call for row 0 passes true as the third store argument.
     */
    private void loadEntries(int slot, boolean persist)
    {
        // A non-numeric count throws NumberFormatException, which run catches.
        int total = Integer.parseInt(cardIds[6]);

        for (int pos = 0; pos < total; pos++)
        {
            Vector entry = new Vector();
            // In the row Vector, element 0 is the type as a string, 2 the image id and 3 the
            // alternate id.
            entry = (Vector) itemRows[pos].elementAt(0);
            // A row whose alternate id is "-1" fetches none, so no earlier row's alternate may stay.
            altBytes = null;

            // Types other than 1 and 2 fetch and store nothing.
            switch (Integer.valueOf((String) entry.elementAt(0)).intValue())
            {
                case 1:
                {
                    // A type-1 row whose image id is "-1" fetches nothing, not even its alternate.
                    if (!entry.elementAt(2).equals("-1"))
                    {
                        String[] p = { "cn", ProgressSaver.userName, "ca", cardIds[0], "ii",
                                       (String) entry.elementAt(2), "w", ProgressSaver.screenWidth, "h", ProgressSaver.screenHeight };

                        if (ProgressSaver.useNetwork == 1)
                        {
                            Connection conn = ProgressSaver.connection;
                            ProgressSaver.flush();
                            iconBytes = conn.fetchSecure(
                                    ProgressSaver.buildUrl(new StringBuffer().append(Connection.secureBase).append(ProgressSaver.imageId).toString(), p, false), "");
                        }
                        else
                        {
                            ProgressSaver.flush();
                            iconBytes = Connection.fetch(
                                    ProgressSaver.buildUrl(new StringBuffer().append(Connection.baseUrl).append(ProgressSaver.imageId).toString(), p, false), "");
                        }

                        // The alternate is requested with ai instead of ii.
                        if (!entry.elementAt(3).equals("-1"))
                        {
                            String[] altParams = { "cn", ProgressSaver.userName, "ca", cardIds[0], "ai",
                                                   (String) entry.elementAt(3), "w", ProgressSaver.screenWidth, "h", ProgressSaver.screenHeight };

                            if (ProgressSaver.useNetwork == 1)
                            {
                                Connection conn = ProgressSaver.connection;
                                ProgressSaver.flush();
                                altBytes = conn.fetchSecure(
                                        ProgressSaver.buildUrl(new StringBuffer().append(Connection.secureBase).append(ProgressSaver.imageId).toString(), altParams, false), "");
                            }
                            else
                            {
                                ProgressSaver.flush();
                                altBytes = Connection.fetch(
                                        ProgressSaver.buildUrl(new StringBuffer().append(Connection.baseUrl).append(ProgressSaver.imageId).toString(), altParams, false), "");
                            }
                        }

                        // continue moves on to the next row, so a row without either image makes
                        // no store call.
                        if (iconBytes == null && altBytes == null) continue;

                        pending = new Vector();

                        if (iconBytes != null) pending.addElement(iconBytes);
                        if (altBytes  != null) pending.addElement(altBytes);

                        // pos 0 marks the first row; if that row is skipped, no call in this pass
                        // passes true.
                        if (pos == 0)
                            ProgressSaver.connection.store(persist, slot, true, pending);
                        else
                            ProgressSaver.connection.store(persist, slot, false, pending);
                    }
                    break;
                }

                case 2:
                {
                    // A type-2 row always requests its image, even for id "-1".
                    String[] p = { "cn", ProgressSaver.userName, "ca", cardIds[0], "ii",
                                   (String) entry.elementAt(2), "w", ProgressSaver.screenWidth, "h", ProgressSaver.screenHeight };

                    if (ProgressSaver.useNetwork == 1)
                    {
                        Connection conn = ProgressSaver.connection;
                        ProgressSaver.flush();
                        thumbBytes = conn.fetchSecure(
                                ProgressSaver.buildUrl(new StringBuffer().append(Connection.secureBase).append(ProgressSaver.imageId).toString(), p, false), "");
                    }
                    else
                    {
                        ProgressSaver.flush();
                        thumbBytes = Connection.fetch(
                                ProgressSaver.buildUrl(new StringBuffer().append(Connection.baseUrl).append(ProgressSaver.imageId).toString(), p, false), "");
                    }

                    if (!entry.elementAt(3).equals("-1"))
                    {
                        String[] altParams = { "cn", ProgressSaver.userName, "ca", cardIds[0], "ai",
                                               (String) entry.elementAt(3), "w", ProgressSaver.screenWidth, "h", ProgressSaver.screenHeight };

                        if (ProgressSaver.useNetwork == 1)
                        {
                            Connection conn = ProgressSaver.connection;
                            ProgressSaver.flush();
                            altBytes = conn.fetchSecure(
                                    ProgressSaver.buildUrl(new StringBuffer().append(Connection.secureBase).append(ProgressSaver.imageId).toString(), altParams, false), "");
                        }
                        else
                        {
                            ProgressSaver.flush();
                            altBytes = Connection.fetch(
                                    ProgressSaver.buildUrl(new StringBuffer().append(Connection.baseUrl).append(ProgressSaver.imageId).toString(), altParams, false), "");
                        }
                    }

                    // As with type 1, a row with neither image is skipped without a store call.
                    if (thumbBytes == null && altBytes == null) continue;

                    pending = new Vector();

                    if (thumbBytes != null) pending.addElement(thumbBytes);
                    if (altBytes   != null) pending.addElement(altBytes);

                    if (pos == 0)
                        ProgressSaver.connection.store(persist, slot, true, pending);
                    else
                        ProgressSaver.connection.store(persist, slot, false, pending);
                    break;
                }
            }
        }
    }


    /**
     * Returns eight name/value pairs with names at even indices: cn user, s keys[0], ca card, oi
     * item, v a fixed value, w and h screen size, ci channel.
     */
    private static String[] buildParams(String card, String item)
    {
        return new String[] { "cn", ProgressSaver.userName, "s", Connection.keys[0],
                               "ca", card, "oi", item, "v", "189722",
                               "w", ProgressSaver.screenWidth, "h", ProgressSaver.screenHeight, "ci", ProgressSaver.channel };
    }
}
