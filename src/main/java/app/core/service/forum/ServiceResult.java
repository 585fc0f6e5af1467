package app.core.service.forum;

/** Outcome of a forum call: success flag, the server's message and the data. */
public class ServiceResult<T> {
    public boolean success;
    public String message;
    public T data;

    public ServiceResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }
}
