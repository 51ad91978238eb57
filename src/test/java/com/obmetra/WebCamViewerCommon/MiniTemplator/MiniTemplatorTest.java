/*
 * Checks MiniTemplator on templates given as strings: how blocks repeat with their variables, and
 * which inputs it refuses.
 */
package com.obmetra.WebCamViewerCommon.MiniTemplator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MiniTemplatorTest {
	@Test
	public void eachAddedBlockKeepsTheVariablesSetBeforeItAndUnaddedBlocksVanish() {
		MiniTemplator t = MiniTemplator.buildFromStringContent("<p>${spanTitle}</p><select>"
				+ "<!-- $BeginBlock optionHour --><option value=\"${hourValue}\" ${selected}>${hourName}</option><!-- $EndBlock optionHour -->"
				+ "</select><!-- $BeginBlock event -->${eventTitle}<!-- $EndBlock event -->${unset}");
		t.setVariable("spanTitle", "Porch");
		for (int i = 0; i < 3; i++) {
			t.setVariable("hourValue", i);
			t.setVariable("selected", i == 1 ? "selected" : "");
			t.setVariable("hourName", "0" + i);
			t.addBlock("optionHour");
		}
		// Each copy takes the values set before its addBlock: only i == 1 sets "selected", and the
		// other two leave "" and so a space before '>'.
		assertEquals("<p>Porch</p><select><option value=\"0\" >00</option><option value=\"1\" selected>01</option>"
				+ "<option value=\"2\" >02</option></select>", t.generateOutput());
	}

	@Test
	public void malformedTemplatesAndUnknownBlocksAreRefused() {
		// A block left open, an end naming another block, null content, and adding a block the
		// template lacks each throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> MiniTemplator.buildFromStringContent("<!-- $BeginBlock a -->x"));
		assertThrows(IllegalArgumentException.class, () -> MiniTemplator.buildFromStringContent("<!-- $BeginBlock a --><!-- $EndBlock b -->"));
		assertThrows(IllegalArgumentException.class, () -> MiniTemplator.buildFromStringContent(null));
		assertThrows(IllegalArgumentException.class, () -> MiniTemplator.buildFromStringContent("x").addBlock("event"));
	}
}
