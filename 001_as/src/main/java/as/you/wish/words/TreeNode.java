package as.you.wish.words;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Children form a singly linked list: a parent points to firstChild, each child to its
 * nextSibling, and each child back to the parent. Positional operations walk this list, so their
 * cost grows with the index.
 */
public abstract class TreeNode {
  
  private TreeNode firstChild;
  private TreeNode parent;
  private TreeNode nextSibling;
  
  protected static final int MODE_APPEND = 0;
  protected static final int MODE_INSERT = 1;
  protected static final int MODE_REMOVE = 2;
  protected static final int MODE_REPLACE = 3;
  
  public TreeNode() {
  }

  public TreeNode getParent() {
    return parent;
  }
  
  /**
   * Also returns true when is is this node itself.
   */
  public boolean isDescendantOf(TreeNode is) {
    if (null==is) return false;
    TreeNode tn = this;
    do {
      if (tn == is)
        return true;
    } while(null != (tn = tn.parent));
    return false;
  }
  
  public TreeNode getNextSibling() {
    return nextSibling;
  }
  
  /**
   * The count includes this node. Without a parent, only this node and the siblings after it can
   * be reached, so earlier siblings are not counted.
   */
  public int getSiblingCount() {
    TreeNode tn;
    int count = 0;
    if (null != parent)
      return parent.getChildCount();
    else {
      tn = this;
      do {
        ++count;
      } while (null != (tn = tn.nextSibling));
      return count;
    }
  }

  public int getIndex() {
    return parent != null ? parent.indexOfChild(this) : -1;
  }
  
  public TreeNode getRoot() {
    TreeNode tn = this;
    while(null != tn.parent) {
      tn = tn.parent;
    }
    return tn;
  }
  
  public int getChildCount() {
    int count = 0;
    TreeNode tn = firstChild;
    while(null != tn) {
      ++count;
      tn = tn.nextSibling;
    }
    return count;
  }
  
  public boolean hasChildren() {
	  return firstChild != null;
  }
    
  public TreeNode getFirstChild() {
    return firstChild;
  }

  public TreeNode getLastChild() {
    TreeNode tn = null;
    if (null != firstChild) {
      tn = firstChild;
      while(null != tn.nextSibling) {
        tn = tn.nextSibling;
      }
    }
    return tn;
  }
  
  public List<TreeNode> getChildren() {
    TreeNode tn;
    List<TreeNode> children = new ArrayList<TreeNode>();
    tn = firstChild;
    while(null != tn) {
      children.add(tn);
      tn = tn.nextSibling;
    }
    return children;
  }
  
  /**
   * A negative index never reaches zero, so it also ends in the exception.
   */
  public TreeNode getChild(int index) {
    TreeNode tn = firstChild;
    int i = index;
    while(null != tn) {
      if (0 == i)
        return tn;
      --i;
      tn = tn.nextSibling;
    }
    throw new IndexOutOfBoundsException("index "+index+" beyond bounds ("+getChildCount()+")");
  }

  /**
   * The parent check comes first, so a node under another parent yields -1 even if it equals a
   * child here. A null argument throws NullPointerException.
   */
  public int indexOfChild(TreeNode checkChild) {
    TreeNode tn;
    if (checkChild.getParent() == this) {
      int i = 0;
      tn = firstChild;
      do {
        if (checkChild.equals(tn))
          return i;
        ++i;
      } while(null != (tn = tn.nextSibling));
    }
    return -1;
  }
  
  public boolean hasChild(TreeNode checkChild) {
    return indexOfChild(checkChild) != -1;
  }
  
  public Iterator<TreeNode> childIterator() {
    return new ChildIterator(this);
  }
  
  public Iterator<TreeNode> descendantIterator() {
    return new DescendantIterator(this);
  }
  
  private void unlink() {
    parent = null;
    nextSibling = null;
  }
  
  /**
   * newData may be a chain linked by nextSibling. Every node in it gets this as parent once the
   * whole chain is spliced in. MODE_APPEND ignores index, and MODE_REMOVE expects newData to be
   * null.
   */
  protected void updateChildren(int mode, int index, TreeNode newData) {

    // A node must be detached first, so it never sits in two child lists.
    if ((null != newData) && (null != newData.parent))
      throw new IllegalArgumentException("Cannot append node with parent.");
    TreeNode last = newData;
    
    if (null != last) {
      while(null != last.nextSibling) {
        last = last.nextSibling;
        assert null == last.parent : "Should not append node with parent not nil";
      }
    }
    
    // Position zero and appending to an empty list both rewrite firstChild instead of linking
    // after a predecessor.
    if ((0 == index && mode != MODE_APPEND)
        ||(mode == MODE_APPEND && null == firstChild)) {
      
      switch(mode) {
        case MODE_APPEND:
        case MODE_INSERT:
          last.nextSibling = firstChild;
          break;
        case MODE_REMOVE:
        case MODE_REPLACE:
          if (null == firstChild)
            throw new IndexOutOfBoundsException("index "+index+" beyond bounds ("+getChildCount()+")");
          // Removing at zero promotes the second child to firstChild.
          if (null == newData)
            newData = firstChild.nextSibling;
          else if (null != last)
            last.nextSibling = firstChild.nextSibling;
          firstChild.unlink();
          break;
      }
      firstChild = newData;
    }
    else {
      // scroll to index-1
      TreeNode insertAfter = (mode == MODE_APPEND) ? getLastChild() : getChild(index - 1);
      TreeNode oldData = (insertAfter!=null)?insertAfter.nextSibling:null;
      
      switch(mode) {
        case MODE_APPEND:
          break;
        case MODE_INSERT:
          last.nextSibling = oldData;
          break;
        case MODE_REMOVE:
        case MODE_REPLACE:
          if (null == oldData)
            throw new IndexOutOfBoundsException("index "+index+" beyond bounds ("+getChildCount()+")");
          if (null != last)
            last.nextSibling = oldData.nextSibling;
          else {
            // Removal links the predecessor past the old node and clears insertAfter, so the final
            // relink is skipped.
            insertAfter.nextSibling = oldData.nextSibling;
            insertAfter = null;
          }
          // Clearing parent and nextSibling lets the removed node be added elsewhere.
          oldData.unlink();
          break;
      }
      if (null != insertAfter)
        insertAfter.nextSibling = newData;
    }
    for (TreeNode tn = newData; null != last; tn = tn.nextSibling) {
      tn.parent = this;
      if (tn == last)
        break;
    }
  }
  
  /**
   * Prepend this new node to every other child (= first position).
   * @param newChild new Node to insert as first child node.
   */
  public void prependChild(TreeNode newChild) {
    assert null != newChild;
    assert null == newChild.nextSibling : "Must remove sibling from newChild first";
    updateChildren(MODE_INSERT, 0, newChild);
  }

  /**
   * Add this new node at the end of the child list (= last child node).
   * @param newChild new Node to append
   */
  public void appendChild(TreeNode newChild) {
    assert null != newChild;
    // Unlike the other insert methods, this one accepts a chain of siblings and appends all of it.
    updateChildren(MODE_APPEND, 0, newChild);
  }

  /**
   * Add this new node at the specified child node position.
   * @param newChild new Node to insert
   */
  public void insertChild(int index, TreeNode newChild) {
    assert null != newChild;
    assert null == newChild.nextSibling : "Must remove sibling from newChild first";
    updateChildren(MODE_INSERT, index, newChild);
  }
  
  /**
   * Replace the child node at the specified position with this new node.
   * @param newChild replacement node
   */
  public void replaceChild(int index, TreeNode newChild) {
    assert null != newChild;
    assert null == newChild.nextSibling : "Must remove sibling from newChild first";
    updateChildren(MODE_REPLACE, index, newChild);
  }

  /**
   * Remove the child node at the specified position.
   * @param index child node position to remove
   */
  public void removeChild(int index) {
    updateChildren(MODE_REMOVE, index, null);
  }

  /**
   * Remove all child nodes (and their possibly existing subtrees).
   */
  public void removeAllChildren() {
    // Only the direct children are unlinked; their own subtrees stay attached to them.
    TreeNode cn, fcn;
    cn = firstChild;
    while(null != cn) {
      fcn = cn.nextSibling;
      cn.unlink();
      cn = fcn;
    }
    firstChild = null;
  }

  /**
   * Insert after this node
   * @param newNextSibling 
   */
  public void insertAfter(TreeNode newNextSibling) {
    assert null != newNextSibling;
    assert null != parent;
    assert null == newNextSibling.nextSibling : "Must remove sibling from newChild first";
    if (newNextSibling.parent != null)
      throw new IllegalArgumentException("Cannot append node with parent.");
    // The new node takes this node's parent, so the parent's child list grows without going
    // through updateChildren.
    newNextSibling.parent = this.parent;
    newNextSibling.nextSibling = nextSibling;
    nextSibling = newNextSibling;
}

  /**
   * Detach this node from its parent.
   */
  public void detach() {
    TreeNode tn;
    // With assertions off, a node without a parent is left unchanged.
    assert null != parent;
    if (null != parent) {
      // manual deletion :/

      if (this != parent.firstChild) {
        // The list has no back links, so the predecessor is found by walking from the parent's
        // first child.
        tn = parent.firstChild;
        while(null != tn) {
          if (tn.nextSibling == this) {
            tn.nextSibling = this.nextSibling;
            break;
          }
          tn = tn.nextSibling;
        }
      }
      else {
        parent.firstChild = this.nextSibling;
      }
      unlink();
    }
  }
  
  /**
   * Relink the children in the order of the given list.
   * @param nodes child nodes in their new order
   */
  protected void linkChildren(List<TreeNode> nodes) {
    // Only nextSibling and firstChild are rewritten; parent links are untouched, so the nodes must
    // already be children of this node. An empty list leaves firstChild unchanged.
    TreeNode curr = null;
    TreeNode prev = null;
    for(TreeNode child : nodes) {
      curr = child;
      curr.nextSibling = null;
      if (null != prev)
        prev.nextSibling = curr;
      else
        firstChild = curr;
      prev = curr;
    }
  }
  
  /**
   * Sort children. 
   * @param comp Comparator to define how to compare TreeNodes.
   */
  public void sortChildren(Comparator<TreeNode> comp) {
    // Fewer than two children need no reordering. Collections.sort is stable, so equal nodes keep
    // their relative order.
    if (null != firstChild && null != firstChild.nextSibling) {
      List<TreeNode> nodes = getChildren();
      Collections.sort(nodes, comp);
      linkChildren(nodes);
    }
  }
  
  private static class ChildIterator implements Iterator<TreeNode> {
    protected TreeNode owner;
    protected TreeNode nextNode;
    protected TreeNode current;
    public ChildIterator(TreeNode requestor) {
      owner = requestor;
      current = null;
      nextNode = owner.getFirstChild();
    }
    public boolean hasNext() {
      return nextNode != null;
    }
    public TreeNode next() {
      current = nextNode;
      if (null == current)
        throw new NoSuchElementException();
      // nextNode is read before current is returned, so remove() can detach current, which clears
      // its nextSibling, without breaking the iteration.
      nextNode = nextNode.getNextSibling();
      return current;
    }
    public void remove() {
      // remove current from parent
      current.detach();
    }
  }

  /**
   * Visits the owner's descendants depth first, each parent before its children. The owner itself
   * is never returned.
   */
  private static class DescendantIterator extends ChildIterator {
    public DescendantIterator(TreeNode requestor) {
      super(requestor);
    }
    @Override
    public void remove() {
      // The walk goes on after current's subtree, which leaves with current.
      if (null != nextNode && nextNode.isDescendantOf(current)) {
        TreeNode tnUp = null;
        for (TreeNode tn = current; tn != null && tn != owner && null == (tnUp = tn.getNextSibling()); tn = tn.getParent()) {
        }
        nextNode = tnUp;
      }
      super.remove();
    }
    @Override
    public TreeNode next() {
      current = nextNode;
      if (null == current)
        throw new NoSuchElementException();
      if (null == nextNode.getFirstChild()) {
        // A leaf climbs through its parents until one has a next sibling. Reaching the owner stops
        // the climb with tnUp still null, which ends the iteration and keeps the owner's own
        // siblings out.
        TreeNode tnUp = null;
        // get next independent sibling
        while(nextNode != null && nextNode != owner && null == (tnUp = nextNode.getNextSibling())) {
          // get independent next (with independent sibling) of parent
          nextNode = nextNode.getParent();
        }
        nextNode = tnUp;
      }
      else {
        nextNode = nextNode.getFirstChild();
      }
      return current;
    }
  }

}
