import javax.microedition.lcdui.Graphics;

/**
 * A view node: bounds in its parent, a parent container, visibility and events. Events given to
 * fireEvent go up the parents until one handles them; handleEvent falls through to handleKey.
 */
public class BaseScreen extends GameState2 {
    public Actor parent;
    public short left;
    public short top;
    public short width;
    public short height;
    public boolean visible = true;
    /**
     * Set on a container whenever a child is added to it.
     */
    public boolean layoutDirty;
    /** Fill colour (0xRRGGBB) when the view is drawn as a panel; -1 for none. */
    public int color = -1;

    public BaseScreen() {
    }

    public BaseScreen(int type) {
        super(type);
    }

    /** Moves this view into container, or out of its parent with null. */
    public final void setParent(Actor container) {
        // Returning early keeps a view from being listed twice in the same container.
        if (parent == container) {
            return;
        }
        // It leaves the old list before joining the new one, so a view is in at most one children
        // list.
        if (parent != null) {
            parent.children.removeElement(this);
        }
        parent = container;
        if (container != null) {
            // Appended last, so it paints on top of its siblings.
            container.children.addElement(this);
            container.layoutDirty = true;
        }
    }

    public final void setVisible(boolean shown) {
        visible = shown;
    }

    public final void setPosition(short x, short y) {
        left = x;
        top = y;
    }

    public final void resize(short w, short h) {
        width = w;
        height = h;
    }

    public final void setBounds(short x, short y, short w, short h) {
        setPosition(x, y);
        resize(w, h);
    }

    /** Moves by (dx, dy) and sets the size; a zero height keeps the current one. */
    public final void moveAndResize(short dx, short dy, short w, short h) {
        // Only height has the zero rule: a zero width is set as given.
        setBounds((short) (left + dx), (short) (top + dy), w, h == 0 ? height : h);
    }

    public final void invalidate() {
        layoutDirty = true;
    }

    public final short left() {
        return left;
    }

    public final short[] area() {
        return GameState.newShorts4(left, top, width, height);
    }

    public BaseScreen findFocus() {
        return this;
    }

    public boolean handleEvent(BaseScreen source, int event, int value) {
        return handleKey(source, event, value);
    }

    public boolean handleKey(BaseScreen source, int event, int value) {
        return false;
    }

    /** Delivers the event to this node only. */
    public final boolean dispatch(BaseScreen source, int event, int value) {
        // Unlike fireEvent, this never passes the event to the parents.
        return handleEvent(source, event, value);
    }

    /** Delivers the event to this node, then to each parent, until one handles it. */
    public final boolean fireEvent(BaseScreen source, int event, int value) {
        for (BaseScreen node = this; node != null; node = node.parent) {
            if (node.handleEvent(source, event, value)) {
                return true;
            }
        }
        return false;
    }

    public void paint(Animation screen) {
        // Any negative colour means no panel, not only -1.
        if (color >= 0) {
            Graphics g = screen.graphics;
            g.setColor(color);
            g.fillRect(0, 0, width, height);
        }
    }

    /** Reads left, top, width, height, a flags byte (bit 0 visible) and a fill colour. */
    public void load(Registry reader) {
        left = reader.readShort();
        top = reader.readShort();
        width = reader.readShort();
        height = reader.readShort();
        // Only bit 0 of the flags byte is used; the other bits are ignored.
        visible = (reader.readByte() & 1) != 0;
        color = reader.readInt();
    }
}
