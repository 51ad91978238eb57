package com.obmetra.WebCamViewerCommon.MiniTemplator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML template engine: ${name} variables, and named blocks written between
 * <!-- $BeginBlock name --> and <!-- $EndBlock name -->. addBlock(name) adds one instance of a
 * block, filled with the variables as they are then and with the instances added so far of the
 * blocks inside it; a block never added gives nothing. generateOutput() fills the whole template.
 * Values go in as they are (no HTML escaping); a variable never set gives "".
 */
public class MiniTemplator {
	static final Pattern TOKEN = Pattern.compile("<!--\\s*\\$(BeginBlock|EndBlock)\\s+(\\w+)\\s*-->|\\$\\{(\\w+)\\}");

	/** A block: its text (String), variables (Variable) and inner blocks (Block) in order. */
	static class Block {
		final String _strName;
		final List<Object> _parts = new ArrayList<Object>();
		final StringBuilder _bufInstances = new StringBuilder();

		Block(String strName) {
			_strName = strName;
		}
	}

	static class Variable {
		final String _strName;

		Variable(String strName) {
			_strName = strName;
		}
	}

	final Block _main = new Block(null);
	final HashMap<String, Block> _blocks = new HashMap<String, Block>();
	final HashMap<String, String> _variables = new HashMap<String, String>();

	/**
	 * Throws IllegalArgumentException for a null template, a block ended that is not the one
	 * open, a block left open or a block name used twice.
	 */
	public static MiniTemplator buildFromStringContent(String strTemplate) {
		if (strTemplate == null) {
			throw new IllegalArgumentException("no template");
		}
		MiniTemplator t = new MiniTemplator();
		ArrayList<Block> stack = new ArrayList<Block>();
		Block current = t._main;
		Matcher m = TOKEN.matcher(strTemplate);
		int iPos = 0;
		while (m.find()) {
			current._parts.add(strTemplate.substring(iPos, m.start()));
			iPos = m.end();
			if (m.group(3) != null) {
				current._parts.add(new Variable(m.group(3)));
			} else if ("BeginBlock".equals(m.group(1))) {
				Block block = new Block(m.group(2));
				if (t._blocks.put(block._strName, block) != null) {
					throw new IllegalArgumentException("block defined twice: " + block._strName);
				}
				current._parts.add(block);
				stack.add(current);
				current = block;
			} else {
				if (!m.group(2).equals(current._strName)) {
					throw new IllegalArgumentException("unexpected end of block " + m.group(2));
				}
				current = stack.remove(stack.size() - 1);
			}
		}
		if (current != t._main) {
			throw new IllegalArgumentException("block not ended: " + current._strName);
		}
		current._parts.add(strTemplate.substring(iPos));
		return t;
	}

	public void setVariable(String strName, String strValue) {
		_variables.put(strName, strValue);
	}

	public void setVariable(String strName, int iValue) {
		setVariable(strName, Integer.toString(iValue));
	}

	/** Throws IllegalArgumentException when the template has no such block. */
	public void addBlock(String strName) {
		Block block = _blocks.get(strName);
		if (block == null) {
			throw new IllegalArgumentException("no block " + strName);
		}
		fill(block, block._bufInstances, true);
	}

	public String generateOutput() {
		StringBuilder buf = new StringBuilder();
		fill(_main, buf, false);
		return buf.toString();
	}

	/** With bConsume the instances of the inner blocks move into this one. */
	void fill(Block block, StringBuilder buf, boolean bConsume) {
		for (Object part : block._parts) {
			if (part instanceof String) {
				buf.append((String) part);
			} else if (part instanceof Variable) {
				String strValue = _variables.get(((Variable) part)._strName);
				buf.append(strValue != null ? strValue : "");
			} else {
				Block inner = (Block) part;
				buf.append(inner._bufInstances);
				if (bConsume) {
					inner._bufInstances.setLength(0);
				}
			}
		}
	}
}
