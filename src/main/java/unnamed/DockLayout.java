package unnamed;

/**
 * Layout component that stacks four children vertically.
 *
 * <h3>Children</h3>
 * This layout expects <b>four</b> children:
 * <ol>
 *   <li><b>items[0]</b> &mdash; top component, placed at the
 *       layout origin</li>
 *   <li><b>items[1]</b> &mdash; second component, placed under
 *       the top component</li>
 *   <li><b>items[2]</b> &mdash; center component, filling the
 *       space between the second and the bottom component</li>
 *   <li><b>items[3]</b> &mdash; bottom component, placed at the
 *       bottom edge</li>
 * </ol>
 */
public final class DockLayout extends Component {

    /**
     * Lays out the four children.
     * <p>
     * The top, second and bottom components take the layout width and
     * their own heights. The remaining height is assigned to the
     * center component.
     * </p>
     */
    public final void relayout() {
        // Requires at least four children; fewer throws ArrayIndexOutOfBoundsException.
        Component children0 = this.items[0];
        Component children1 = this.items[1];
        Component children2 = this.items[2];
        Component children3 = this.items[3];

        // set top component
        children0.setWidth(this.width);
        // Each child is laid out before getHeight is read, so a height that depends on layout is
        // current.
        children0.relayout();
        int top0 = children0.getHeight();
        children0.setPosition(this.left, this.top);

        // set second component
        children1.setWidth(this.width);
        children1.relayout();
        int top1 = children1.getHeight();
        children1.setPosition(this.left, this.top + top0);

        // set bottom component
        children3.setWidth(this.width);
        children3.relayout();
        int bottom0 = children3.getHeight();
        // Places the bottom child at top + height - bottom0, so it sits on the bottom edge for any
        // top.
        children3.setPosition(this.left, this.top + this.height - bottom0);

        // set center component
        children2.setBounds(
                this.left,
                this.top + top0 + top1,
                this.width,
                this.height - top0 - top1 - bottom0
        );
        children2.relayout();
    }
}
