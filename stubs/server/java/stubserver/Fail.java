// Stand-in for the app's web service, for development and tests: a refused call, answered as
// HTTP 200 {"status":"error","response":message}.
package stubserver;

final class Fail extends RuntimeException {
    Fail(String message) { super(message); }
}
