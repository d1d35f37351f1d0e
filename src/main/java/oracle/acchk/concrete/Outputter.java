package oracle.acchk.concrete;

import java.util.List;

/**
 * Holds the report of one class and prints it: the class name, its level, then each message.
 */
public class Outputter {

    private String classname;
    private String level;
    private List<String> messages;

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    /**
     * Prints the current fields, so every setter must run first; the message loop throws if no
     * list was set.
     */
    public void printALL() {
        System.out.println("Class : " + classname);
        System.out.println("Result : " + level);
        for (String message : messages) {
            System.out.println("    " + message);
        }
    }
}
