package it.ralvanex.ca.pkcs11.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.ca.pcsc.SCardUtils;
import it.sellatec.ellips.util.ATR;

import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.pcsc.TerminalProvider;

/** The ATRs of the cards in the readers (PC/SC stand-in), mapped to the card modules (Linux list). */
class ModulesListTest {

	@Test
	void atrsOfTheReadersMapToModules() {
		TerminalProvider.install();
		String old = System.getProperty(TerminalProvider.TERMINALS);
		System.setProperty(TerminalProvider.TERMINALS, "Lettore OCS=3BFF1800008131FE45006B04050100012101434E5310318059;"
				+ "Lettore ATH=3bdf18008131fe7d006b150c018101aa01434e53103180bb;Lettore INC=3b05006b020901;Lettore corto=3b021450;Lettore vuoto=");
		try {
			List<ATR> atrs = SCardUtils.retriveATR();
			assertEquals(List.of("Lettore OCS", "Lettore ATH", "Lettore INC", "Lettore corto"), atrs.stream().map(ATR::getTerminalName).toList());
			assertEquals("3bff1800008131fe45006b04050100012101434e5310318059", atrs.get(0).getMessage());
			assertEquals("3b021450", SCardUtils.retriveATR("corto").getMessage());

			assertEquals(List.of("OCS"), names(ModulesList.getFromAtr(atrs.get(0))));
			assertEquals(List.of("ATH"), names(ModulesList.getFromAtr(atrs.get(1))));
			// no ATR of the list: the card's IC type (historical byte 3) names the module
			List<Module> inc = ModulesList.getFromAtr(atrs.get(2));
			assertEquals(List.of("INC"), names(inc));
			assertTrue(inc.get(0).getTerminalNames().contains("Lettore INC"));
			// too few historical bytes for an IC type: no module
			assertEquals(List.of(), ModulesList.getFromAtr(atrs.get(3)));
		} finally {
			System.setProperty(TerminalProvider.TERMINALS, old == null ? "" : old);
		}
	}

	private static List<String> names(List<Module> modules) {
		return modules.stream().map(Module::getName).toList();
	}
}
