/*
 * Builds forests of UserNode objects from a set of elements by following the elements' parent and
 * child links. buildTreesWith takes as roots the elements that don't reach another member of the
 * set through parent links. It then walks each root's child links depth-first and creates a node
 * for each member found, under the nearest node above it. Nodes come from a NodeFactory, so
 * callers can supply their own; buildTrees uses a lazily created default that attaches each new
 * node to its parent.
 */
package ru.talvovan.app_288000059642.catalog;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class UserNode {
   
   private static NodeFactory nodeFactory;
   
   private HashSet<UserNode> children = null;
   private Element user;
   
   // --- TREE BUILDING ---
   
   private static void visit( UserNode parent, Element curNode, NodeFactory factory, Collection< Element > friends, HashSet<Element> lock ) {
      // Elements in friends become nodes under parent, and the new node becomes the parent for
      // deeper elements; other elements are passed through, so their descendants attach to the
      // nearest node above. The lock set stops revisits and so also stops cycles.
      lock.add( curNode );
      if ( friends.contains( curNode ) ) {
         parent = factory.create( parent, curNode );
      }
      if ( curNode.getChildLinkCount() > 0 )
         for ( Element child : curNode.getChildLinks().snapshot() )
            if ( !lock.contains( child ) )
               visit( parent, child, factory, friends, lock );
   }
   
   private static void expand( UserNode node, NodeFactory factory, Collection< Element > friends ) {
      // A fresh visited set is made for each root, so an element under two roots can appear in
      // both trees.
      HashSet<Element> lock = new HashSet<Element>();
      Element user = node.user;
      if ( user != null && user.getChildLinkCount() > 0 ) {
         for ( Element child : node.user.getChildLinks().snapshot() )
            visit( node, child, factory, friends, lock );
      }
   }
   
   /**
    * Returns false at once when the element's child count is zero or less; otherwise follows
    * parent links recursively, recording each visited parent in blocker, and succeeds as soon as
    * one parent is in targets.
    */
   private static boolean reachesAny( Element user, Collection< Element > targets, HashSet<Element> blocker ) {
      if  ( user.getChildCount() <= 0 )
         return false;
      for ( Element parent : user.getParentLinks().snapshot() ) {
         if ( targets.contains( parent ) )
            return true;
         if ( !blocker.contains( parent ) ) {
            blocker.add( parent );
            if ( reachesAny( parent, targets, blocker ) )
               return true;
         }
      }
      return false;
   }
   
   private static boolean isIndependent( Element user, Collection< Element > targets, HashSet< Element > blocker ) {
      // An element already in the shared blocker, e.g. one reached as an ancestor of an earlier
      // user, counts as independent without another walk.
      if ( blocker.contains( user ) )
         return true;
      blocker.add( user );
      return !reachesAny( user, targets, blocker );
   }
   
   public static UserNode createChild( UserNode parent, Element element ) {
      return factory().create( parent, element );
   }
   
   private static NodeFactory factory() {
         if ( nodeFactory == null )
            nodeFactory = new NodeFactory() {
               
               @Override
               public UserNode create( UserNode parent, Element e ) {
                  UserNode child = new UserNode();
                  child.user = e;
                  if ( parent != null )
                     parent.addChild( child );
                  return child;
               }
            };
         return nodeFactory;
   }
   
   public static HashSet< UserNode > buildTrees( Collection< Element > friends ) {
      return buildTreesWith( friends, factory() );
   }
   
   public static HashSet< UserNode > buildTreesWith( Collection< Element > users, NodeFactory factory ) {
      HashSet< UserNode > result = new HashSet< UserNode >();
      // Shared by every isIndependent call in this loop, so each walk skips ancestors that an
      // earlier walk already visited.
      HashSet< Element > lock = new HashSet< Element >();

      if ( users == null || factory == null )
         return result;

      for ( Element u : users ) {
         // E.g. if B has a positive child count and A among its parent links, and both are in
         // users, B gets no root node of its own; it appears only if a walk from some root's child
         // links reaches it.
         if ( isIndependent( u, users, lock ) ) {
            UserNode node = factory.create( null, u );
            result.add( node );

            expand( node, factory, users );
         }
      }
      return result;
   }

   public boolean addChild( UserNode child ) {
      if  ( children == null )
         children = new HashSet< UserNode >();
      return children.add( child );
   }

   public int childCount() {
      if ( children == null ) {
         return 0;
      }
      return children.size();
   }

   public Iterator< UserNode > childIterator() {
      // Creates the set on demand, so a leaf node returns an empty iterator, while getChildren
      // returns null until a child is added.
      if ( children == null )
         children = new HashSet< UserNode >();
      return children.iterator();
   }


   public HashSet< UserNode > getChildren() {
      return children;
   }

   public Element getUser() {
      return user;
   }

   public interface NodeFactory {
      UserNode create( UserNode parent, Element e );
   }
   
}
