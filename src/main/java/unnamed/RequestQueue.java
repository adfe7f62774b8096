/*
 * Background worker that runs record and server requests one at a time, in the order they were
 * queued. Each request method adds one entry to four parallel Vectors under the object lock and
 * wakes the worker. The thread started in the constructor takes entries from the front, calls
 * ImageFont, and reports to the entry's ResultListener. Parameters are packed as '|'-separated
 * strings and split apart in run. stop sets a volatile flag and wakes the thread; queued requests
 * are then dropped, and every branch skips its callback once stopped is set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class RequestQueue implements Runnable {

    /**
     * Index i in all four Vectors describes one request; entries are added and removed together
     * under the lock, which keeps them aligned.
     */
    private Vector types = new Vector();
    private Vector listeners = new Vector();
    private Vector params = new Vector();
    private Vector requestIds = new Vector();
    /**
     * Volatile so that the worker sees stop without holding the lock, including mid-request.
     */
    private volatile boolean stopped = false;

    /**
     * run compares types with ==, so only these exact instances match.
     */
    private static final Integer TYPE_RECORD = new Integer(-1);
    private static final Integer TYPE_NICKNAME = new Integer(-2);
    private static final Integer TYPE_DETAIL = new Integer(-4);
    private static final Integer TYPE_RECOMMEND = new Integer(-5);
    private static final Integer TYPE_SEARCH = new Integer(-6);
    private static final Integer TYPE_SAVE = new Integer(-7);
    private static final Integer TYPE_BUILD = new Integer(-8);

    /**
     * Static, so ids are unique across all instances; the pre-increment makes the first id 1.
     */
    private static int requestCounter = 0;

    public final synchronized void requestNickname(ResultListener rl) {
        types.addElement(TYPE_NICKNAME);
        listeners.addElement(rl);
        params.addElement(null);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    public final synchronized void requestDetail(int rating, ResultListener rl) {
        types.addElement(TYPE_DETAIL);
        listeners.addElement(rl);
        params.addElement(Integer.toString(rating));
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    /**
     * The number is fixed at 0. run splits at the first '|', so the name must not contain one.
     */
    public final synchronized void requestRecord(String name, ResultListener rl) {
        types.addElement(TYPE_RECORD);
        listeners.addElement(rl);
        params.addElement(name + "|" + "0");
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    public final synchronized void requestSearch(String user, String password, ResultListener rl) {
        types.addElement(TYPE_SEARCH);
        listeners.addElement(rl);
        // Without a password only the user is queued. run splits at the last '|', so the password
        // must not contain one.
        if (password != null)
            user = user + "|" + password;
        params.addElement(user);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    /**
     * Because the method is synchronized, the returned counter still equals the id just queued.
     */
    public final synchronized int requestBuild(int session, String name, ResultListener rl) {
        types.addElement(TYPE_BUILD);
        listeners.addElement(rl);
        params.addElement(String.valueOf(session) + "|" + name);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
        return requestCounter;
    }

    /**
     * A name containing '|' is split by run: the text after its first '|' is passed as extra data.
     */
    public final synchronized int requestSave(int score, String name, ResultListener rl) {
        types.addElement(TYPE_SAVE);
        listeners.addElement(rl);
        params.addElement(String.valueOf(score) + "|" + name);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
        return requestCounter;
    }

    public final synchronized void requestRecommend(ResultListener rl) {
        types.addElement(TYPE_RECOMMEND);
        listeners.addElement(rl);
        params.addElement(null);
        requestIds.addElement(new Integer(++requestCounter));
        notify();
    }

    public final void run() {
        while (!stopped) {
            ResultListener rl;
            Integer type;
            String param;
            int requestId;

            // Waits until work arrives or stop is called. The flag is checked before and after
            // each wait, so stop's notify ends the thread, and an interrupt just loops back to
            // check again.
            synchronized (this) {
                while (types.size() == 0) {
                    if (stopped) {
                        return;
                    }
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                    }
                    if (stopped) {
                        return;
                    }
                }
                // The head of all four Vectors is taken inside the same lock, and the slow I/O
                // below runs outside it, so request methods are not blocked.
                type = (Integer) types.elementAt(0);
                rl = (ResultListener) listeners.elementAt(0);
                param = (String) params.elementAt(0);
                requestId = ((Integer) requestIds.elementAt(0)).intValue();
                types.removeElementAt(0);
                listeners.removeElementAt(0);
                params.removeElementAt(0);
                requestIds.removeElementAt(0);
            }

            if (type == TYPE_RECORD) {
                // Record stream for "name|number"
                int sep = param.indexOf("|");
                String name = param.substring(0, sep);
                int number = Integer.parseInt(param.substring(sep + 1));
                // A stream that readState parses with a result of 0 or more is passed on, and
                // continue skips onNoData; a null stream or a failed parse reports onNoData.
                DataInputStream dis = ImageFont.openRecord(number, 10, name);
                if (dis != null) {
                    Board record = new Board(false, false, false, false, false);
                    if (record.readState(dis) > -1 && !stopped) {
                        rl.onStream(requestId, record, name, number);
                        continue;
                    }
                }
                if (!stopped) {
                    rl.onNoData(requestId);
                }
            } else if (type == TYPE_NICKNAME) {
                StringBuffer sb = new StringBuffer();
                // A positive result carries the nickname in sb; zero or a negative code goes to
                // onNicknameFailed.
                int r = ImageFont.sendLogin("nickname", sb);
                if (stopped) continue;
                if (r > 0) {
                    rl.onNickname(requestId, sb.toString());
                } else {
                    rl.onNicknameFailed(requestId, r);
                }
            } else if (type == TYPE_RECOMMEND) {
                // M7RecommendGame: status, then count and names list
                HttpConnection httpCon = null;
                DataOutputStream dos = null;
                DataInputStream dis = null;
                Vector names = null;
                try {
                    httpCon = ImageFont.openConnection();
                    dos = ImageFont.openOutput(httpCon, 1);
                    dos.writeUTF("M7RecommendGame");
                    dis = ImageFont.openInput(httpCon);
                    // The first int is a status; only a positive status is followed by a count and
                    // that many UTF strings. Status 1 with count 0 gives an empty Vector and
                    // onList, not onEmpty, while any exception or non-positive status gives
                    // onEmpty.
                    int count = dis.readInt();
                    if (count > 0) {
                        int n = dis.readInt();
                        names = new Vector(n);
                        for (int j = 0; j < n; j++) {
                            String row = dis.readUTF();
                            names.addElement(row);
                        }
                    } else {
                        names = null;
                    }
                } catch (Exception e) {
                    names = null;
                } finally {
                    // Each close is attempted on its own, so a failure in one does not skip the
                    // others.
                    try { if (dos != null) dos.close(); } catch (IOException e) {}
                    try { if (dis != null) dis.close(); } catch (IOException e) {}
                    try { if (httpCon != null) httpCon.close(); } catch (IOException e) {}
                }
                if (stopped) continue;
                if (names == null) {
                    rl.onEmpty(requestId);
                } else {
                    rl.onList(requestId, names);
                }
            } else if (type == TYPE_SAVE) {
                StringBuffer sb = new StringBuffer();
                // The format is "score|name" with optional "|data". "120|bob" gives score 120,
                // name bob and null data; "120|bob|x|y" gives name bob and data "x|y". A result of
                // 0 or more goes to onSaved, a negative one to onFailure.
                int delim1 = param.indexOf("|");
                int delim2 = param.indexOf("|", delim1 + 1);
                int score = Integer.parseInt(param.substring(0, delim1));
                String name;
                String data = null;
                if (delim2 != -1) {
                    name = param.substring(delim1 + 1, delim2);
                    data = param.substring(delim2 + 1);
                } else {
                    name = param.substring(delim1 + 1);
                }
                int r = ImageFont.sendGame(score, name, data, sb);
                if (stopped) continue;
                if (r >= 0) {
                    rl.onSaved(requestId, r, sb.toString());
                } else {
                    rl.onFailure(requestId);
                }
            } else if (type == TYPE_BUILD) {
                StringBuffer sb = new StringBuffer();
                int delim1 = param.indexOf("|");
                int delim2 = param.indexOf("|", delim1 + 1);
                // Same format as a save, with the session number passed to sendGame in place of a
                // score.
                int session = Integer.parseInt(param.substring(0, delim1));
                String name;
                String data = null;
                if (delim2 != -1) {
                    name = param.substring(delim1 + 1, delim2);
                    data = param.substring(delim2 + 1);
                } else {
                    name = param.substring(delim1 + 1);
                }
                int r = ImageFont.sendGame(session, name, data, sb);
                if (stopped) continue;
                if (r >= 0) {
                    rl.onBuilt(requestId, r, sb.toString());
                } else {
                    rl.onFailure(requestId);
                }
            } else if (type == TYPE_SEARCH) {
                String password = null;
                String user;
                // Split at the last '|': text before it is the user, after it the password. For
                // example, "a|b|c" gives user "a|b" and password "c". With no '|' the password
                // stays null.
                int lastPipe = param.lastIndexOf('|');
                if (lastPipe >= 0) {
                    user = param.substring(0, lastPipe);
                    password = param.substring(lastPipe + 1);
                } else {
                    user = param;
                }
                StringBuffer sb = new StringBuffer();
                int r = ImageFont.sendSearch(user, password, sb);
                if (stopped) continue;
                String resultMsg = sb.toString();
                if (r > 0) {
                    rl.onPair(requestId, user, resultMsg);
                } else {
                    rl.onTextResult(requestId, resultMsg, r);
                }
            } else if (type == TYPE_DETAIL) {
                String username = null;
                int rating;
                // Accepts "rating" or "rating|user". On success onCount receives the rating, not
                // sendDetail's result.
                int sep = param.indexOf("|");
                if (sep != -1) {
                    rating = Integer.parseInt(param.substring(0, sep));
                    username = param.substring(sep + 1);
                } else {
                    rating = Integer.parseInt(param);
                }
                int r = ImageFont.sendDetail(rating, username);
                if (stopped) continue;
                if (r > 0) {
                    rl.onCount(requestId, rating);
                } else {
                    rl.onNotFound(requestId);
                }
            }
        }
    }

    /**
     * Field initializers run before this body, so the Vectors exist before the thread starts
     * reading them.
     */
    public RequestQueue() {
        stopped = false;
        new Thread(this).start();
    }

    /**
     * The notify is made under the lock so that it reaches a worker waiting in wait(). A call
     * already running still finishes, but its callback is skipped.
     */
    public final void stop() {
        stopped = true;
        synchronized (this) { this.notify(); }
    }
}
