package com.pelmevel.inv.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelmevel.platform.Launcher;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** adjustInventory and getInventorySupply through the start, on the examples' seed. */
class AdjustInventoryTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void database() {
        System.setProperty("yfs.db.url", "jdbc:h2:mem:adjust;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
        System.setProperty("yfs.seed", "examples/seed.sql");
    }

    /** Runs the start and returns its output's root element (null for none); the exit code must be the one expected. */
    private static YFCElement run(int expectedExit, String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int exit = Launcher.run(args, new PrintStream(out, true, StandardCharsets.UTF_8));
        String text = out.toString(StandardCharsets.UTF_8);
        assertEquals(expectedExit, exit, text);
        return text.isBlank() ? null : YFCDocument.getDocumentFor(text).getDocumentElement();
    }

    private static String input(String name, String xml) throws Exception {
        Path p = dir.resolve(name);
        Files.writeString(p, xml);
        return p.toString();
    }

    private static double supplyOf(String item) throws Exception {
        String in = input(item + ".xml", "<InventorySupply ItemID=\"" + item + "\" OrganizationCode=\"DEFAULT\""
                + " ProductClass=\"GOOD\" UnitOfMeasure=\"EACH\" ShipNode=\"NODE1\" SupplyType=\"ONHAND\"/>");
        YFCElement eItem = run(0, "api", "getInventorySupply", in);
        double total = 0;
        for (YFCElement e : eItem.getChildElement("Supplies").getChildren("InventorySupply")) {
            total += e.getDoubleAttribute("Quantity");
        }
        return total;
    }

    @Test
    void adjustmentsShowInEachItemsSupply() throws Exception {
        double before1 = supplyOf("ITEM1");
        double before2 = supplyOf("ITEM2");
        run(0, "api", "adjustInventory", "examples/adjustInventory.xml");
        assertEquals(before1 + 10, supplyOf("ITEM1"), 0.0001);
        assertEquals(before2 + 25, supplyOf("ITEM2"), 0.0001);
    }

    @Test
    void absoluteAdjustmentSetsTheQuantityWhateverItWas() throws Exception {
        String in = input("absolute.xml", "<Items><Item ItemID=\"ITEM2\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\""
                + " UnitOfMeasure=\"EACH\" ShipNode=\"NODE1\" SupplyType=\"ONHAND\" Quantity=\"7\" AdjustmentType=\"ABSOLUTE\"/></Items>");
        run(0, "api", "adjustInventory", in);
        assertEquals(7, supplyOf("ITEM2"), 0.0001);
        run(0, "api", "adjustInventory", "examples/adjustInventory.xml");
        run(0, "api", "adjustInventory", in);
        assertEquals(7, supplyOf("ITEM2"), 0.0001);
    }

    @Test
    void adjustmentWithoutAdjustmentTypeIsRejectedAndChangesNothing() throws Exception {
        double before = supplyOf("ITEM1");
        String in = input("noType.xml", "<Items><Item ItemID=\"ITEM1\" OrganizationCode=\"DEFAULT\" ProductClass=\"GOOD\""
                + " UnitOfMeasure=\"EACH\" ShipNode=\"NODE1\" SupplyType=\"ONHAND\" Quantity=\"5\"/></Items>");
        YFCElement errors = run(1, "api", "adjustInventory", in);
        assertEquals("YFS10385", errors.getChildElement("Error").getAttribute("ErrorCode"));
        assertEquals(before, supplyOf("ITEM1"), 0.0001);
    }
}
