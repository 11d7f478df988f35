package as.you.wish.e;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Defines a one-to-many data structure.
 * <p/>
 * Each node can have any number of children, but only one parent.
 */
public abstract class TreeNode {

    /**
     * Children form a singly linked list. A parent holds only firstChild, each child points on
     * through nextSibling, and every child's parent field points back to the node holding that
     * list.
     */
    private TreeNode firstChild;
    private TreeNode parent;
    private TreeNode nextSibling;

    /**
     * Modes for applyChange. APPEND ignores the index; INSERT, REMOVE and REPLACE act at the given
     * index.
     */
    protected static final int MODE_APPEND = 0;
    protected static final int MODE_INSERT = 1;
    protected static final int MODE_REMOVE = 2;
    protected static final int MODE_REPLACE = 3;

    /**
     * Returns this node's parent node.
     *
     * @return current parent node.
     */
    public TreeNode getParent() {
        return parent;
    }

    /**
     * Returns whether or not the specified node is an ancestor of this node.
     * <p/>
     * A node counts as a descendant of itself.
     *
     * @param parent Potential ancestor node to compare
     * @return true if node is a descendant (or the current node), false for null.
     */
    public boolean isDescendantOf(TreeNode parent) {
        if (null == parent) {
            return false;
        }

        TreeNode P = this;
        do {
            if (P == parent) {
                return true;
            }
        } while (null != (P = P.parent));

        return false;
    }

    /**
     * Returns this node's sibling to the right.
     * <p/>
     * A sibling is a node who has the same parent. Nodes must have the same
     * parent to be siblings.
     *
     * @return sibling to the right, or null
     */
    public TreeNode getNextSibling() {
        return this.nextSibling;
    }

    /**
     * Returns the count of this node's siblings, including itself.
     * <p/>
     * Calling this method may need to take its child count, so it should be
     * called with appropriate caution.
     *
     * @return count of this node's siblings.
     */
    public int getSiblingCount() {
        if (null != parent) {
            return parent.getChildCount();
        }

        // With no parent there is no list head to start from, so only this node and the nodes
        // chained after it are counted.
        int count = 0;
        TreeNode P = this;
        do {
            ++count;
        } while (null != (P = P.nextSibling));
        return count;
    }

    /**
     * Returns the index of this node in its parent's child list.
     *
     * @return index of this node, or -1 if it has no parent.
     * @see #getChild(int)
     */
    public int getIndex() {
        return null != parent ? parent.indexOfChild(this) : -1;
    }

    /**
     * Returns the root (top-most) parent in this node's tree.
     *
     * @return topmost node
     */
    public TreeNode getRoot() {
        TreeNode N = this;
        while (null != N.parent) {
            N = N.parent;
        }
        return N;
    }

    /**
     * Returns the number of children in this node.
     * <p/>
     * The count is computed O(n) each time this method is called.
     *
     * @return integer count
     */
    public int getChildCount() {
        int count = 0;
        TreeNode C = firstChild;
        while (null != C) {
            ++count;
            C = C.nextSibling;
        }
        return count;
    }

    public boolean hasChildren() {
        return null != firstChild;
    }

    /**
     * Returns first child in this node's list.
     *
     * @return first item, or null if no children
     */
    public TreeNode getFirstChild() {
        return firstChild;
    }

    /**
     * Returns last child in this node's list.
     * <p/>
     * Finding the last child is done O(n) time, so this method should be called
     * with caution.
     *
     * @return last item, or null if no children
     */
    public TreeNode getLastChild() {
        TreeNode lastChild = null;
        if (null != firstChild) {
            for (lastChild = firstChild; null != lastChild.nextSibling; lastChild = lastChild.nextSibling) {
            }
        }
        return lastChild;
    }

    /**
     * Returns a list of this node's children.
     * <p/>
     * Creates mutable copy each call; takes O(n) time to return.
     *
     * @return new List of children
     */
    public List<TreeNode> getChildren() {
        List<TreeNode> list = new ArrayList<TreeNode>();
        TreeNode C = firstChild;
        while (null != C) {
            list.add(C);
            C = C.nextSibling;
        }
        return list;
    }

    /**
     * Returns the specified child of this node.
     * <p/>
     * Finding children is done by traversing the list, so if used as a loop
     * counter, this is a O(n^2) loop.
     *
     * @param index Index of current node.
     * @return TreeNode at position index.
     * @throws IndexOutOfBoundsException
     */
    public TreeNode getChild(int index) {
        TreeNode C = firstChild;
        int i = index;
        while (null != C) {
            if (0 == i) {
                return C;
            }
            C = C.nextSibling;
            --i;
        }

        // A negative index never reaches zero, so it ends here just like an index past the last
        // child.
        throw new IndexOutOfBoundsException("index " + index + " beyond bounds (" + getChildCount() + ")");
    }

    /**
     * Returns the index of the specified child.
     *
     * @param child Child of current node.
     * @return Index of child, or -1 if it is not a child of this node.
     */
    public int indexOfChild(TreeNode child) {
        // A node whose parent is this one is in this list, so firstChild is non-null for the
        // do-while. Matching uses equals.
        if (child.getParent() == this) {
            int index = 0;
            TreeNode C = firstChild;
            do {
                if (child.equals(C)) {
                    return index;
                }
                ++index;
            }
            while (null != (C = C.nextSibling));
        }

        return -1;
    }

    /**
     * Returns whether or not the specified node is in this node's child list.
     *
     * @param child Potential child node.
     * @return true if node is a child of current, otherwise false.
     */
    public boolean hasChild(TreeNode child) {
        return -1 != indexOfChild(child);
    }

    /**
     * Returns an iterator for child nodes of this node.
     *
     * @return iterator returning TreeNodes, in order they exist in the tree.
     */
    public Iterator<TreeNode> childIterator() {
        return new ChildIterator(this);
    }

    /**
     * Returns a depth-first iterator over all descendants of this node.
     *
     * @return iterator returning TreeNodes, in order they exist in the tree.
     */
    public Iterator<TreeNode> descendantIterator() {
        return new DepthFirstIterator(this);
    }

    /**
     * Clears only this node's own links. Callers read nextSibling first and relink the list
     * themselves.
     */
    private void unlink() {
        parent = null;
        nextSibling = null;
    }

    /**
     * Every change to a child list goes through here. newChild may head a nextSibling chain; each
     * node in it is adopted and the whole chain is spliced in. newChild is null only for
     * MODE_REMOVE. REMOVE and REPLACE throw IndexOutOfBoundsException when no child sits at index.
     */
    protected void applyChange(final int mode, final int index, TreeNode newChild) {
        // Validate newChild
        if (newChild != null && newChild.parent != null) {
            throw new IllegalArgumentException("Cannot append node with parent.");
        }

        // Find the end of newChild's nextSibling chain; parents are marked once the change succeeds.
        TreeNode lastChild = newChild;
        // lastChild ends on the tail of the chain, so the rest of the list can be hung after it.
        if (lastChild != null) {
            while (lastChild.nextSibling != null) {
                lastChild = lastChild.nextSibling;
                assert null == lastChild.parent : "Should not append node with parent not nil";
            }
        }

        // Head-of-list case: any change at index 0 except append, or an append to an empty list,
        // which works the same as inserting at 0.
        if ((0 == index && mode != MODE_APPEND)
                || (mode == MODE_APPEND && null == firstChild)) {

            switch (mode) {
                case MODE_APPEND:
                case MODE_INSERT:
                    lastChild.nextSibling = firstChild;
                    break;

                case MODE_REMOVE:
                case MODE_REPLACE:

                    if (null == firstChild) {
                        throw new IndexOutOfBoundsException("index " + index + " beyond bounds (" + getChildCount() + ")");
                    }

                    // Remove the first child and set new first child.
                    if (null == newChild) {
                        // On removal the old second child becomes the head. It is read before
                        // unlink below clears firstChild.nextSibling.
                        newChild = firstChild.nextSibling;
                    } else if (null != lastChild) {
                        // On replacement the tail of the new chain takes over the old head's
                        // successor.
                        lastChild.nextSibling = firstChild.nextSibling;
                    }

                    firstChild.unlink();
            }

            firstChild = newChild;

        } else {

            // All operations except prepend add after the previous child.
            // For APPEND mode, lastChild is found in self.
            TreeNode insertionPoint = (mode == MODE_APPEND ? getLastChild() : getChild(index - 1));
            // existingChild is the node now at index, or null when index equals the child count.
            // Example: with children A and B and index 2, insertionPoint is B and existingChild is
            // null, so an insert lands at the end.
            final TreeNode existingChild = (null != insertionPoint ? insertionPoint.nextSibling : null);

            // Insert or Remove
            switch (mode) {
                case MODE_INSERT:
                    lastChild.nextSibling = existingChild;
                    break;

                case MODE_REMOVE:
                case MODE_REPLACE:
                    if (null == existingChild) {
                        throw new IndexOutOfBoundsException("index " + index + " beyond bounds (" + getChildCount() + ")");
                    }

                    if (null != lastChild) {
                        lastChild.nextSibling = existingChild.nextSibling;
                    } else {
                        // With no new node the predecessor links straight past the removed child.
                        // insertionPoint is cleared so the assignment below does not write null
                        // over that link.
                        insertionPoint.nextSibling = existingChild.nextSibling;
                        insertionPoint = null; // Remove is performed by keeping newChild nil.
                    }

                    // Unlinked only after its successor has been copied above.
                    existingChild.unlink();
            }

            // Map preceding sibling to new child
            if (null != insertionPoint) {
                // For APPEND this hangs the chain after the old last child. For INSERT and REPLACE
                // it links the predecessor to the new chain.
                insertionPoint.nextSibling = newChild;
            }
        }

        // Mark parent on every node of the new chain.
        if (null != lastChild) {
            for (TreeNode C = newChild; ; C = C.nextSibling) {
                C.parent = this;
                if (C == lastChild) {
                    break;
                }
            }
        }
    }

    public void prependChild(TreeNode newChild) {
        assert null != newChild;
        assert null == newChild.nextSibling : "Must remove sibling from newChild first";

        applyChange(MODE_INSERT, 0, newChild);
    }

    /**
     * Appends the node as the last child of this node.
     * <p/>
     * If last child must be found, then method is O(n) complexity.
     *
     * @param newChild New child to connect after last child, or as first child.
     */
    public void appendChild(final TreeNode newChild) {
        // Unlike the other adders, nextSibling is not asserted null here, so a whole chain of
        // parentless nodes is appended.
        assert null != newChild;

        applyChange(MODE_APPEND, 0, newChild);
    }

    /**
     * Inserts the new child at the given index.
     *
     * @param index    Index of existing child, starting with 0.
     * @param newChild New child node.
     */
    public void insertChildAt(int index, TreeNode newChild) {
        assert null != newChild;
        assert null == newChild.nextSibling : "Must remove sibling from newChild first";

        applyChange(MODE_INSERT, index, newChild);
    }

    /**
     * Replaces the node at index with new child.
     *
     * @param index    Index starting with 0, child to replace.
     * @param newChild New child node to replace with old, if not null.
     * @throws IndexOutOfBoundsException
     * @see #insertChildAt(int, TreeNode)
     */
    public void replaceChild(int index, TreeNode newChild) {
        assert null != newChild;
        assert null == newChild.nextSibling : "Must remove sibling from newChild first";

        applyChange(MODE_REPLACE, index, newChild);
    }

    /**
     * Unlinks specified child.
     *
     * @param index Index of child.
     * @throws IndexOutOfBoundsException
     */
    public void removeChild(int index) {
        // A null child selects the removal path in applyChange.
        applyChange(MODE_REMOVE, index, null);
    }

    /**
     * Drops all the children of this node, leaving empty child list.
     * <p/>
     * This does not recursively drop children.
     */
    public void removeAllChildren() {
        TreeNode next;
        TreeNode C = firstChild;
        while (null != C) {
            // Read before unlink, which clears nextSibling.
            next = C.nextSibling;
            C.unlink();
            C = next;
        }
        this.firstChild = null;
    }

    /**
     * Inserts a node after self.
     *
     * @param sibling New sibling
     * @see #getParent()
     */
    public void insertAfterSelf(TreeNode sibling) {
        assert null != sibling;
        assert null != this.parent;
        assert null == sibling.nextSibling : "Must remove sibling from newChild first";

        if (sibling.parent != null) {
            throw new IllegalArgumentException("Cannot append node with parent.");
        }

        // Links in constant time, with no walk of the parent's list.
        sibling.parent = parent;
        sibling.nextSibling = this.nextSibling;
        this.nextSibling = sibling;
    }

    /**
     * Remove self from parent.
     * <p/>
     * Finding sibling before this node is O(n) operation, so this method should
     * be called with caution.
     *
     * @see #getParent()
     */
    public void removeFromParent() {
        assert null != parent;

        if (null != parent) {
            // A non-head node is bypassed by its predecessor; a head node is replaced by its next
            // sibling.
            if (this != parent.firstChild) {
                for (TreeNode C = parent.firstChild; null != C; C = C.nextSibling) {
                    if (C.nextSibling == this) {
                        C.nextSibling = nextSibling;
                        break;
                    }
                }
            } else {
                parent.firstChild = nextSibling;
            }

            // unlink comes last because both branches still read nextSibling.
            unlink();
        }
    }

    protected void setChildren(List<TreeNode> newChildren) {
        // Relinks the given nodes in list order, clearing each nextSibling first so the last node
        // ends the list. Parent fields are left untouched, so the list must hold only this node's
        // children. An empty list leaves firstChild as it was.
        TreeNode prev = null;
        for (TreeNode C : newChildren) {
            C.nextSibling = null;

            if (null != prev) {
                prev.nextSibling = C;
            } else {
                this.firstChild = C;
            }

            prev = C;
        }
    }

    /**
     * Sorts this node's children with the given comparator.
     *
     * @param comparator Comparator for sorting children.
     */
    public void sortChildren(Comparator<TreeNode> comparator) {
        // Zero or one child is already sorted. Collections.sort is stable, so equal children keep
        // their order.
        if (null != firstChild
                && null != firstChild.nextSibling) {

            List<TreeNode> children = getChildren();
            Collections.sort(children, comparator);
            setChildren(children);
        }
    }

    /**
     * Iterates one level of children in list order.
     */
    private static class ChildIterator implements Iterator<TreeNode> {

        protected TreeNode owner;
        protected TreeNode cursor;
        protected TreeNode last;

        public ChildIterator(TreeNode parent) {
            owner = parent;
            last = null;
            cursor = owner.getFirstChild();
        }

        public boolean hasNext() {
            return null != cursor;
        }

        public TreeNode next() {
            last = cursor;

            if (null == last) {
                throw new NoSuchElementException();
            }

            // cursor moves on before returning, so remove() can unlink last without breaking the
            // walk.
            cursor = cursor.getNextSibling();
            return last;
        }

        public void remove() {
            last.removeFromParent();
        }
    }

    /**
     * Pre-order walk of everything below owner; owner itself is not returned. Example: owner O
     * with children A (child A1) and B yields A, A1, B.
     */
    private static class DepthFirstIterator extends ChildIterator {

        public DepthFirstIterator(TreeNode parent) {
            super(parent);
        }

        @Override
        public void remove() {
            // Skip the subtree of the node being removed.
            if (null != cursor && cursor.isDescendantOf(last)) {
                TreeNode P = null;
                for (TreeNode N = last; null != N && N != owner; N = N.getParent()) {
                    if (null != (P = N.getNextSibling())) {
                        break;
                    }
                }
                cursor = P;
            }
            super.remove();
        }

        @Override
        public TreeNode next() {
            last = cursor;

            if (null == last) {
                throw new NoSuchElementException();
            }

            // Does cursor have children?
            if (null != cursor.getFirstChild()) {
                cursor = cursor.getFirstChild();

            } else {
                // Climbs until some ancestor has a next sibling. Stopping at owner keeps the walk
                // out of owner's own siblings; P is then null, which ends iteration.
                TreeNode P = null;

                // No children; does cursor have next sibling?
                while (null != cursor && cursor != owner) {

                    // Does cursor have next sibling?
                    P = cursor.getNextSibling();

                    // Yes? Set it to next cursor and break.
                    if (null != P) {
                        break;
                    }

                    // No next sibling; set cursor to parent of cursor and loop again.
                    cursor = cursor.getParent();
                }

                cursor = P;
            }

            return last;
        }
    }
}
