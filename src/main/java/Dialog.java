/**
 * The menus: a merged class whose kind, the last constructor argument, picks the screen.
 */
public class Dialog extends Actor {
    public byte kind;
    public Dialog previous;

    public Dialog(int kind) {
        super(0);
        this.kind = (byte) kind;
    }

    public Dialog(boolean flag, int kind) {
        this(kind);
    }

    public Dialog(byte page, int kind) {
        this(kind);
    }

    public Dialog(int value, int kind) {
        this(kind);
    }

    public Dialog(int title, int body, int leftLabel, int leftCommand, int rightLabel, int rightCommand,
            boolean choice, int firstCommand, int secondCommand, int focused, int kind) {
        this(kind);
    }

    public final void close() {
    }

    public final void dismiss() {
    }

    public final void trigger(int command) {
        ((GameScene) GameState.root.scene).runCommand(command);
    }
}
