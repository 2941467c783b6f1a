/*
 * Keeps an in-memory list of application messages and forwards each error to the Logger. error()
 * is the only way messages are added, each with ERROR severity. A single shared instance is
 * created on the first getInstance call. The list is trimmed to its newest 60 entries once it
 * exceeds 100, and callers use the per-message read flag to check whether unread errors remain.
 */
package com.brinorio.rhino;

import com.brinorio.log.Logger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Used to store messages from the application such as errors so that they can be displayed and
 * checked.
 */
public class DevLog {
    private static final Logger log = Logger.get("DevLog");
    /**
     * Time-only format shared by every Message.toString for its timestamp prefix.
     */
    private static DateFormat defaultFormat = DateFormat.getTimeInstance();

    private List<Message> messages = new ArrayList<Message>();


    /** Tries to make an user friendly error message from the exception. */
    public static String getNicerException(Throwable exception) {
        // Falls back to the exception's simple class name when it has no message, e.g. a
        // NullPointerException with no text yields "NullPointerException".
        return (exception.getMessage() == null) ? exception.getClass().getSimpleName() :
                exception.getMessage();
    }

    private static DevLog instance = null;
    /**
     * Creates the instance on first use and returns that same object on every later call.
     */
    public static DevLog getInstance() {
        if (instance == null) {
            instance = new DevLog();
        }
        return instance;
    }

    private DevLog() {

    }

    public Message error(String message, Exception ex) {
        log.error(message, ex);
        return addMessage(new Message(message, new Date(), Severity.ERROR, ex));
    }

    private Message addMessage(Message message) {
        messages.add(message);

        // Reduce size every now and then
        if (messages.size() > 100) {
            List<Message> newMessages = new ArrayList<Message>();
            newMessages.addAll(getMessages(60));
            messages = newMessages;
        }
        return message;
    }

    public List<Message> getMessages(int limit) {
        // Math.max keeps the start index at zero when limit exceeds the size, e.g. 10 messages
        // with limit 60 returns all 10, oldest first, as a copy detached from later trims or
        // clears.
        return new ArrayList<Message>(messages.subList(Math.max(0, messages.size()-limit), messages.size()));
    }

    public void clear() {
        messages.clear();
    }

    public boolean hasUnreadErrors() {
        for (Message message : messages) {
            if (!message.isRead()) {
                return true;
            }
        }
        return false;
    }

    public void markAllAsRead() {
        for (Message message : messages) {
            message.setRead(true);
        }
    }

    public static enum Severity {
        WARNING, ERROR
    }

    public static class Message {
        private String message;
        private Date timestamp;
        private boolean read = false;
        private Severity severity;
        private Throwable error;

        public Message(String message, Date timestamp, Severity severity, Throwable error) {
            this.message = message;
            this.timestamp = timestamp;
            this.severity = severity;
            this.error = error;
        }

        public boolean isRead() {
            return read;
        }

        public void setRead(boolean read) {
            this.read = read;
        }

        public void read() {
            setRead(true);
        }

        public Severity getSeverity() {
            return severity;
        }

        @Override
        public String toString() {
            // Without a message, the exception text goes on the line after the time. With a
            // message the result is "time: message", followed by the exception text on a new line
            // when an error is attached.
            String time = defaultFormat.format(timestamp);
            String line1;
            if (message == null) {
                line1 = time + "\n" + getNicerException(error);
            } else {
                line1 = time + ": " + message;
                if (error != null) {
                    line1 += "\n" + getNicerException(error);
                }
            }
            return line1;
        }
    }

}
