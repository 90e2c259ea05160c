import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A container view: indexed children, the selected (focused) child, and an action id reported when
 * it is activated.
 */
public class Actor extends BaseScreen {
    public Vector children = new Vector();
    /**
     * -1 means no child is selected; child(-1) gives null, so findFocus stops at this container.
     */
    public int selection = -1;
    public byte actionId;

    public Actor(int type) {
        super(type);
    }

    public final BaseScreen child(int index) {
        if (index < 0 || index >= children.size()) {
            return null;
        }
        return (BaseScreen) children.elementAt(index);
    }

    public final void setSelection(int index) {
        selection = index;
    }

    /** The deepest node down the selected children. */
    public BaseScreen findFocus() {
        BaseScreen selected = child(selection);
        if (selected == null) {
            return this;
        }
        return selected.findFocus();
    }

    /** Moves the children so that view, one of them or deeper, lies inside this container. */
    public final void scrollTo(BaseScreen view, boolean vertical) {
        int x = 0;
        int y = 0;
        // Adds up offsets from view up to this container. If view is not under it, the walk runs
        // to the top of the tree.
        for (BaseScreen node = view; node != null && node != this; node = node.parent) {
            x += node.left;
            y += node.top;
        }
        // Scrolls by the least amount that brings view inside. Width 100, x 80, view width 30: dx
        // = min(0, 100 - 80 - 30) = -10. With x = -10, dx = 10.
        int dx = x < 0 ? -x : Math.min(0, width - x - view.width);
        int dy = y < 0 ? -y : Math.min(0, height - y - view.height);
        if (!vertical) {
            dy = 0;
        }
        if (dx == 0 && dy == 0) {
            return;
        }
        // Every child moves by the same amount, not only the one holding view. The short cast
        // wraps on overflow.
        for (int i = 0; i < children.size(); i++) {
            BaseScreen each = child(i);
            each.setPosition((short) (each.left + dx), (short) (each.top + dy));
        }
    }

    public void paint(Animation screen) {
        super.paint(screen);
        Graphics g = screen.graphics;
        for (int i = 0; i < children.size(); i++) {
            BaseScreen each = child(i);
            if (each.visible) {
                // clipRect can only narrow the clip, so it is saved and restored for each child.
                // Otherwise later siblings would be clipped to an earlier child's bounds.
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                g.translate(each.left, each.top);
                g.clipRect(0, 0, each.width, each.height);
                each.paint(screen);
                g.translate(-each.left, -each.top);
                g.setClip(cx, cy, cw, ch);
            }
        }
    }

    /** After the view fields: an action id byte, a child count byte, then each child. */
    public void load(Registry reader) {
        super.load(reader);
        actionId = reader.readByte();
        // readByte is signed: a count byte above 127 reads as negative and no child is loaded.
        int count = reader.readByte();
        for (int i = 0; i < count; i++) {
            // setParent appends, so children keep file order and later ones paint on top. Null
            // items are skipped.
            BaseScreen each = (BaseScreen) reader.loadObject((short) 0, true, false);
            if (each != null) {
                each.setParent(this);
            }
        }
    }
}
