/* Stand-in for the platform: the answer of a web-API call (success flag, message, data). */
package kd.bos.entity.api;

public class ApiResult {
    private boolean success;
    private String message;
    private Object data;

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.message = message;
        return result;
    }

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public static ApiResult ex(Exception e) {
        return fail(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
