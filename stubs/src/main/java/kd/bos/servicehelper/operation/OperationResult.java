package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the host platform: what an operation answers, its messages and success.
 */
public class OperationResult {
    private final List<String> messages = new ArrayList<>();

    public boolean isSuccess() {
        return messages.isEmpty();
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return isSuccess() ? "success" : "refused: " + messages;
    }
}
