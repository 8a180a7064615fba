package com.syvavex.xml;

import com.syvavex.util.Lang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * XML nodes
 *
 */
public 	class XMLNode
		implements Serializable {
	
	final private static long serialVersionUID = 1L;
	
	final private static String		DIRTY_ATTR = "DIRTY";
	final private static String		DIRTY_TRUE = "True";
	final private static String		DIRTY_FALSE = "False";
	
	private String					_name;
	private String					_value;
	private transient WeakReference<XMLNode>	_parent = null;
	private Map<String,String>		_attributes;
	private List<XMLNode>			_children;
	
	// constructors
	
	public XMLNode() {
		_attributes = new HashMap<String,String>();
		_children = new ArrayList<XMLNode>();
	}
	
	public XMLNode(String name) {
		this();
		setName(name);
	}
	
	/**
	 * This constructor skips this(), so _attributes and _children stay null; the null checks in
	 * the accessors and writer exist for nodes built this way.
	 */
	public XMLNode(String name, String value) {
		_name = name;
		_value = Lang.isEmpty(value)
		   ?  null
		   : value;
	}
	
	// convenience methods
	
	/**
	 * creates a child node under a specified parent node. 
	 * points to the same attribute map as that passed in.
	 */
	public static XMLNode createNodeNamed(String name, String value, Map<String,String> attributes, XMLNode parent) {
		// With no parent nothing is created and null is returned, so a root node cannot be made
		// through this method.
		XMLNode	node = (parent == null)
				? null
				: new XMLNode();
		if (node != null) {
			node.setName(name);
			node.setValue(value);
			// The node keeps the caller's map itself, so later changes to that map, including the
			// DIRTY flag set by addChild below, show up on both sides.
			if (attributes != null)
				node.setAttributes(attributes);
			parent.addChild(node);
		}
		return node;
	}
	
	/**
	 * Returns whether this node is marked "dirty" (i.e. has been changed in some way). Default is false
	 */
	public boolean dirty() {
		return XmlUtil.toBoolean(getAttribute(DIRTY_ATTR), false);
	}
	
	/**
	 * Marks this node and its parent nodes "dirty" or "clean"
	 */
	public void setDirty(boolean dirty) {
		// Recurses up through every ancestor; marking clean therefore also clears the DIRTY flag
		// on all parents, even if their other children are still dirty.
		setAttribute(DIRTY_ATTR, dirty ? DIRTY_TRUE : DIRTY_FALSE);
		XMLNode	parent = getParent();
		if (parent != null) parent.setDirty(dirty);
	}

	/**
	 * Marks this node and its children dirty or clean 
	 */
	public void setDirtyRecursive(boolean dirty) {
		setAttribute(DIRTY_ATTR, dirty ? DIRTY_TRUE : DIRTY_FALSE);
		for(XMLNode node : getChildren()) {
			node.setDirtyRecursive(dirty);
		}
	}

	/**
	 * marks the node at the given path and its parent nodes dirty or clean
	 */
	public void setDirty(boolean dirty, String path, Map<String,String> attrib) {
		XMLNode targetNode = 	nodeAtPath(path,attrib,false);
		if (targetNode != null) targetNode.setDirty(dirty);
	}

	/**
	 * marks the child with the specified name of the node found at a specified path dirty or clean
	 */
	public void setDirty(boolean dirty, String elementName, String path, Map<String,String> attrib) {
		XMLNode targetNode =    nodeAtPath(path,attrib,false);
		if (targetNode != null) {
			targetNode =    nodeWithElementName(elementName,targetNode,false);
			if (targetNode != null) targetNode.setDirty(dirty);
		}
	}

	/**
	 * given a path and attributes, find the node to start with then iterate over that node and its children marking them all dirty or clean.
	 */
	public void setDirtyRecursivelyStartingWithNodeAtPath(boolean dirty, String path, Map<String,String> attrib) {
		XMLNode targetNode = 	nodeAtPath(path,attrib,false);
		if (targetNode != null) targetNode.setDirtyRecursive(dirty);
	}
	
	/**
	 * writes out the XML document rooted at this node. if &lt;dirtyOnly&gt; is set to true,
	 * only the nodes marked dirty are written
	 */
	public String formattedXML(boolean dirtyOnly) {
		return formattedXML(dirtyOnly, true);
	}

	/**
	 * writes out the XML document rooted at this node. if &lt;dirtyOnly&gt; is set to true,
	 * only the nodes marked dirty are written
	 * @param writeDirtyFlag set to false to NOT write out the &quot;dirty&quot; flag
	 */
	public String formattedXML(boolean dirtyOnly, boolean writeDirtyFlag) {
		ByteArrayOutputStream bos = null;
		String	s = null;
		try {
			bos = new ByteArrayOutputStream();
			writeFormattedXML(bos, "UTF-8", dirtyOnly, writeDirtyFlag);
			s = bos.toString("UTF-8");
		} catch (Throwable e) { }
		return s;
	}

	/**
	 * writes to the given OutputStream the XML document rooted at this node. if &lt;dirtyOnly&gt;
	 * is set to true, only the nodes marked dirty are written
	 */
	final public void writeFormattedXML(OutputStream os, String encoding, boolean dirtyOnly)
	throws IOException {
		writeFormattedXML(os,encoding,dirtyOnly,true);
	}
	
	/**
	 * writes to the given OutputStream the XML document rooted at this node. if &lt;dirtyOnly&gt;
	 * is set to true, only the nodes marked dirty are written
	 * @param writeDirtyFlag set to false to NOT write out the &quot;dirty&quot; flag
	 */
	final public void writeFormattedXML(OutputStream os, String encoding, boolean dirtyOnly, boolean writeDirtyFlag) 
	throws IOException {
		// Returning before any output also drops all descendants, even dirty ones, so a dirty
		// child only appears if its ancestors are dirty too; setDirty(true) keeps that true by
		// marking parents.
		if (dirtyOnly && !dirty()) return;
		// Only the node without a parent gets the XML declaration, so writing a subtree of a
		// larger tree produces a fragment with no declaration.
		if (getParent() == null)
			os.write("<?xml version=\"1.0\"?>\n".getBytes(encoding));
		os.write("<".getBytes(encoding));
		os.write(_name.getBytes(encoding));
		if (_attributes != null) {
			StringBuilder	attr = new StringBuilder(256);
			Set<String> keys = _attributes.keySet();
			for(String key: keys) {
				if (key.equalsIgnoreCase("DIRTY") && !writeDirtyFlag) continue;
				// A dirty-only write leaves out the node's own DIRTY attribute.
				if (dirtyOnly && (!dirtyOnly || key.equalsIgnoreCase("DIRTY"))) continue;
				attr.setLength(0);
				attr.append(" ").append(key).append("=\"").append(XmlUtil.encodeXML(_attributes.get(key))).append("\"");
				os.write(attr.toString().getBytes(encoding));
			}
			// Emits DIRTY="False" for nodes never marked, so every written element carries the
			// flag unless writeDirtyFlag is false; note it is skipped entirely when _attributes is
			// null.
			if (!_attributes.containsKey(DIRTY_ATTR) && writeDirtyFlag) {
				os.write(" DIRTY=\"False\"".getBytes(encoding));
			}
		}
		if (_children != null && _children.size() > 0) {
			os.write(">".getBytes(encoding));
			for(XMLNode node : _children)
				node.writeFormattedXML(os, encoding, dirtyOnly, writeDirtyFlag);
			os.write(("</" + _name + ">").getBytes(encoding));
		} else {
			if (!Lang.isEmpty(_value)) {
				os.write(">".getBytes(encoding));
				StringBuilder encValue = new StringBuilder(_value.length() * 2);
				int	valLen = _value.length();
				char ch;
				for(int i=0; i<valLen; i++) {
					ch = _value.charAt(i);
					if (ch == '&') encValue.append("&amp;");
					else if (ch == '<') encValue.append("&lt;");
					else if (ch == '>') encValue.append("&gt;");
					else if (ch == '"') encValue.append("&quot;");
					else if (ch == '\'') encValue.append("&apos;");
					else encValue.append(ch);
				}
				os.write(encValue.toString().getBytes(encoding));
				os.write(("</" + _name + ">").getBytes(encoding));
			} else {
				os.write("/>".getBytes(encoding));
			}
		}
	}

	/**
	 * gets the value of the first found element with the given name under the node at the given path
	 * @return the node's value or null if not found
	 */
	public String valueForElementNamed(String elementName, String path, Map<String,String> attrib) {
		String	s = null;
		XMLNode targetNode = 	nodeAtPath(path,attrib,false);
		if (targetNode != null) {
			targetNode =    nodeWithElementName(elementName,targetNode,false);
			if (targetNode != null) s = targetNode._value;
		}
		return s;
	}

	/**
	 * gets the node with the given name under the node at the given path
	 * @return the node or null if not found
	 */
	public XMLNode nodeForElementNamed(String elementName, String path, Map<String,String> attrib) {
		XMLNode targetNode = 	nodeAtPath(path,attrib,false);
		return (targetNode == null)
			? null
			: nodeWithElementName(elementName,targetNode,false);
	}

	/**
	 * sets the value of a node under a given parent node and path. the attributes passed in are used to
	 * find the node first. if not found, and <create> is set to true, then a new node is created
	 * under the parent node on the path with the given attributes.
	 * @return the node whose value was set or null if it was not found and <create> is set to false.
	 */
	public XMLNode setValue(String value, String elementName, String path, Map<String,String> attrib, boolean create) {
		XMLNode node = null;
		XMLNode targetNode = 	nodeAtPath(path,attrib,create);
		if (targetNode != null) {
			targetNode =    nodeWithElementName(elementName,targetNode,create);
			if (targetNode != null) {
				targetNode.setValue(value);
				node = targetNode;
			}
		}
		return node;
	}

	/**
	 * 
	 * @param path use '/' chars to separate the path
	 * @return value at the path or null
	 */
	public String valueForElementAtPath(String path) {
		return valueForElementAtPath(path,null);
	}

	/**
	 * 
	 * @param path use '/' to separate names; anything from a '[' on in a name is ignored
	 * @param attrib attributes the last node on the path must match, or null
	 * @return value at the path or null
	 */
	public String valueForElementAtPath(String path, Map<String,String> attrib) {
		XMLNode targetNode = 	nodeAtPath(path,attrib,false);
		return (targetNode == null)
			? null
			: targetNode.getValue();
	}
	
	public XMLNode setValue(String value, String path, Map<String,String> attrib, boolean create) {
		XMLNode	targetNode = nodeAtPath(path,attrib,create);
		if (targetNode == null)
			targetNode = null;
		else
			targetNode.setValue(value);
		return targetNode;
	}
	
	/**
	 * finds and returns a node at the given path. individual node names separated by '/' characters.
	 * if attrib is not null, additional filters the nodes based on the attributes. if attributes don't match
	 * null is returned.
	 * A path can be 
	 *   1: rooted at &lt;this&gt; if the first node in the path matches the name of &lt;this&gt;
	 * 	 2: otherwise the first name is looked up among the children of &lt;this&gt;. 
	 * 
	 * @return node or null if not found. If &lt;create&gt; is true and node not found return is the newly created node. 
	 * If attributes are supplied they are matched against the last node in path only;
	 * a newly created last node gets a copy of the attributes.
	 */
	public XMLNode nodeAtPath(String path,Map<String,String> attrib,boolean create) { 
		XMLNode	targetNode = null;
		// Paths must start with '/' and be at least two chars long, otherwise null is returned;
		// "//a" is accepted by stripping the second slash. Example: on a node named "root",
		// "/root/a/b" and "/a/b" both reach child a, then b.
		if (path != null && path.length() >= 2 && path.charAt(0) == '/') {
			String	s = path.substring(1);
			if (s.charAt(0) == '/') s = s.substring(1);
			String[]	elements 	= s.split("/");
			XMLNode		currentNode = this;
			int			startIndex 	= 0;
			String		element 	= elements[0];
			int			pos			= element.indexOf('[');
			if (pos != -1) element = element.substring(0,pos);
			// The first name is skipped only if it matches this node's own name
			// (case-insensitive), so a child sharing the root's name cannot be reached through the
			// short form.
			if (currentNode.getName().equalsIgnoreCase(element)) startIndex = 1;
			for(int i=startIndex; i < elements.length; i++) {
				element = elements[i];
				pos = element.indexOf('[');
				if (pos != -1) element = element.substring(0,pos);
				if (i < elements.length - 1)
					targetNode = nodeWithElementName(element,currentNode,create);
				else {
					// Attributes filter only the last element; the intermediate names take the
					// first child with that name.
					if (attrib == null)
						targetNode = nodeWithElementName(element,currentNode,create);
					else
						targetNode = nodeWithElementName(element,currentNode,attrib,create);
				}
				if (targetNode == null) return null;
				currentNode = targetNode;
			}
			targetNode = currentNode;
		}
		return targetNode;
	}
	
	/**
	 * deletes a node at the given path (with the given attributes if necessary). returns the deleted node's parent)
	 */
	public XMLNode deleteNodeAtPath(String path,Map<String,String> attrib) {
		XMLNode	node = null;
		if (path != null && path.length() >= 2 && path.charAt(0) == '/') {
			String	s = path.substring(1);
			if (s.charAt(0) == '/') s = s.substring(1);
			String[]	elements 	= s.split("/");
			XMLNode 	currentNode	= this;
			int			startIndex 	= 0;
			String		element 	= elements[0];
			// Unlike nodeAtPath, "[...]" suffixes are not stripped here, so a name such as "a[1]"
			// has to match literally.
			if (currentNode.getName().equalsIgnoreCase(element)) startIndex = 1;
			XMLNode 	targetNode 	= null;
			for(int i=startIndex; i < elements.length; i++) {
				element = elements[i];
				if (i < elements.length - 1)
					targetNode = nodeWithElementName(element,currentNode,false);
				else {
					// This tests this node's own _attributes rather than attrib; with _attributes
					// set and attrib null, the lookup takes the first child of that name because
					// no filter applies.
					if (_attributes==null)
						targetNode = nodeWithElementName(element,currentNode,false);
					else {
						targetNode = nodeWithElementName(element,currentNode,attrib,false);
					}
				}
				if (targetNode == null) return node;
				currentNode = targetNode;
			}
			if (currentNode!=null && currentNode.getParent()!=null) {
				// removing the child clears its parent reference, so keep the parent first
				XMLNode parent = currentNode.getParent();
				parent.removeChild(currentNode);
				node = parent;
			}
		}
		return node;
	}
	
	/**
	 * @return a node with the given name as a child of this node or null if not found.
	 * if <create> is true and the named node is not found a new one with that name is created.
	 * Does not set any attributes
	 */
	public XMLNode nodeWithElementName(String name,boolean create) {
		return nodeWithElementName(name,this,create);
	}
	
	/**
	 * @return a node with the given name as a child of <underNode> or null if not found.
	 * if <create> is true and the named node is not found a new one with that name is created.
	 * Does not set any attributes.
	 */
	public XMLNode nodeWithElementName(String name,XMLNode underNode,boolean create) {
		if (underNode != null) {
			List<XMLNode> children = underNode.getChildren();
			for(XMLNode node: children) {
				if (node.getName().equalsIgnoreCase(name)) return node;
			}
			return create
				? createNodeNamed(name,null,null,underNode)
				: null;
		}
		return null;
	}

	/**
	 * @return a node with the given name as a child of this node with the given attributes
	 * or null if not found. 
	 * if <create> is true and the named node is not found a new one with that name is created.
	 */
	public XMLNode nodeWithElementName(String name,Map<String,String> attrib,boolean create) {
		return nodeWithElementName(name,this,attrib,create);
	}
	
	/**
	 * @return a node with the given name as a child of <underNode> with the given attributes
	 * or null if not found. 
	 * if <create> is true and the named node is not found a new one with that name is created.
	 */
	public XMLNode nodeWithElementName(String name,XMLNode underNode,Map<String,String> attrib,boolean create) { 
		boolean match;
		String attribValue;
		XMLNode	node = null;
		// underNode is not null-checked here, unlike the overload without attributes.
		List<XMLNode> children = underNode.getChildren();
		for(int i=0, l=children.size(); i<l; i++) {
			XMLNode n = children.get(i);
			if (n.getName().equalsIgnoreCase(name)) {
				match = true;
				if (attrib != null) {
					Set<String> keys = attrib.keySet();
					for(String attribKey: keys) {
						attribValue = attrib.get(attribKey);
						// A required attribute that the child lacks compares against null and
						// fails; a null value in attrib would throw instead.
						if (!attribValue.equalsIgnoreCase(n.getAttribute(attribKey)))
							match = false;
					}
				}
				if (match) return n;
			}
		}
		if (create)
			node    = createNodeNamed(name,null,attrib == null ? null : new HashMap<String,String>(attrib),underNode);
		return node;
	}
	
	
	// accessors and mutators
	
	public String getName() {
		return _name;
	}
	
	public void setName(String name) {
		_name = name;
	}
	
	public String getValue() {
		return _value;
	}
	
	public void setValue(String value) {
		_value = Lang.isEmpty(value)
			? null
			: value;
	}
	
	/**
	 * Unlike setValue, an empty string is appended as is and a null is ignored, so _value can end
	 * up "" here.
	 */
	public void appendValue(String value) {
		if (value != null) {
			if (_value != null)
				_value = _value + value;
			else
				_value = value;
		}
	}
	
	public Map<String,String> getAttributes() {
		return _attributes;
	}
	
	public void setAttributes(Map<String,String> attributes) {
		_attributes = attributes;
	}
	
	public void setAttribute(String key, String value) {
		if (_attributes == null)
			_attributes = new HashMap<String,String>();
		// Empty or null values remove the key, so an attribute can never be stored as "".
		if (value == null || value.length()==0)
			_attributes.remove(key);
		else
			_attributes.put(key,value);
	}
	
	public String getAttribute(String key) {
		return	_attributes==null
				? null
				: _attributes.get(key);
	}
	
	/**
	 * For nodes without a list this returns a fresh empty list, so adding to it does not attach
	 * anything; use addChild.
	 */
	public List<XMLNode> getChildren() {
		return	_children==null
				? new ArrayList<XMLNode>()
				: _children;
	}
	
	public void addChild(XMLNode child) {
		addChild(child, true);
	}
	
	public void addChild(XMLNode child, boolean makeDirty) {
		if (_children == null) _children = new ArrayList<XMLNode>();
		_children.add(child);
		// The parent is held weakly, so a child kept alone can lose its parent once nothing else
		// references the parent node.
		child.setParent(this, makeDirty);
		if (makeDirty) setDirty(true);
	}
	
	public void removeChild(XMLNode child) {
		if (_children != null && _children.contains(child)) {
			// The parent reference is cleared before removal, so callers must read getParent()
			// before calling this.
			child.setParent(null);
			_children.remove(child);
			// Only this node and its ancestors get marked dirty, because the removed child is now
			// detached.
			setDirty(true);
		}
	}

	public void setChildren(List<XMLNode> children) {
		_children = children;
	}
	
	public XMLNode createNodeNamed(String name) {
		return createNodeNamed(name,null,null,this);
	}
	
	public XMLNode createNodeNamed(String name, Map<String,String> attributes) {
		return createNodeNamed(name,null,attributes,this);
	}
	
	public XMLNode getParent() {
		return	(_parent == null)
				? null
				: _parent.get();
	}
	
	public void setParent(XMLNode parent) {
		setParent(parent, true);
	}
	
	// The parent link is not serialized, so it is set again on each child as the tree is read.
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		for (XMLNode child : getChildren())
			child._parent = new WeakReference<XMLNode>(this);
	}

	public void setParent(XMLNode parent, boolean makeDirty) {
		// A null parent is still wrapped, and getParent() returns null for it just as for an unset
		// reference.
		_parent = new WeakReference<XMLNode>(parent);
		if (makeDirty) setDirty(true);
	}
}
