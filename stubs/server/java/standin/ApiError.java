/*
 * Stand-in for the app's backend API (test and local-run server, not shipped with the app):
 * a refused request, answered as the envelope {code, msg, data}.
 */
package standin;

class ApiError extends RuntimeException {

    final int code;
    final Object data;

    ApiError(int code, String msg) {
        this(code, msg, null);
    }

    ApiError(int code, String msg, Object data) {
        super(msg);
        this.code = code;
        this.data = data;
    }
}
