/*
 * Tests that voucher write-back sets fisgenvoucher on each listed pay bill when vouchers are
 * created and clears it when they are deleted. It works on stored bills only, in a store cleared
 * before each test.
 */
package kd.fi.fr.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.fi.fr.business.Bills;

public class FrDAPWriteBackUtilsTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /** vouchers created for two bills set fisgenvoucher; deleting one bill's voucher (and a missing bill's) clears only that bill's flag. */
    @Test
    public void vouchersCreatedAndDeletedSetAndClearTheFlag() {
        DynamicObject first = Bills.payBill("100", "50");
        DynamicObject second = Bills.payBill("30", "20");
        DynamicObject voucher = null;
        FrDAPWriteBackUtils utils = new FrDAPWriteBackUtils();

        // With a null voucher and true, both listed bills get the flag.
        utils.writeBack("fr_glreim_paybill", Arrays.asList(first.getLong("id"), second.getLong("id")), voucher, true);
        assertTrue(Bills.reload(first).getBoolean("fisgenvoucher"));
        assertTrue(Bills.reload(second).getBoolean("fisgenvoucher"));

        // Id 987654321 matches no stored bill. It is passed over without error, and the second
        // bill, which is not listed, keeps its flag.
        utils.writeBack("fr_glreim_paybill", Arrays.asList(first.getLong("id"), 987654321L), voucher, false);
        DynamicObject firstAfter = Bills.reload(first);
        assertFalse(firstAfter.getBoolean("fisgenvoucher"));
        assertTrue(Bills.reload(second).getBoolean("fisgenvoucher"));
        // Write-back changes only the flag. The two plan rows and the total of 100 + 50 = 150 stay
        // as they were.
        assertEquals(2, firstAfter.getDynamicObjectCollection("paymentplan").size());
        assertEquals(0, Bills.dec("150").compareTo(firstAfter.getBigDecimal("totalamount")));
    }
}
