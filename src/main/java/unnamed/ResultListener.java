/*
 * Callbacks that RequestQueue calls on its worker thread, one for each finished request. Each
 * carries the id given out when the request was queued; which method runs depends on the request
 * type and its outcome.
 */
package unnamed;

import java.util.Vector;

public interface ResultListener {

    void onFailure(int requestId);

    void onEmpty(int requestId);

    void onNotFound(int requestId);

    void onNoData(int requestId);

    void onCount(int requestId, int count);

    void onNicknameFailed(int requestId, int code);

    void onBuilt(int requestId, int code, String message);

    void onSaved(int requestId, int code, String message);

    void onNickname(int requestId, String nickname);

    void onStream(int requestId, Board stream, String tag, int pos);

    void onList(int requestId, Vector items);

    void onPair(int requestId, String first, String second);

    void onTextResult(int requestId, String message, int code);
}
