/*
 * Parses one receipt from a JSON string into package-visible fields, keeping the receipt date
 * twice: raw for a QR code and rewritten for display. Every field is read with getString, so a
 * missing key fails the whole constructor with JSONException. The document number is left-padded
 * with zeros to ten characters. The receipt type is mapped through the nested enum, and the total
 * is the sum of the cash and cashless parts.
 */
package ru.talmefen.tadriver.nonmarket;

import org.json.JSONException;
import org.json.JSONObject;

class ReceiptInfo {

    String ownerName;
    String ownerINN;
    Type receiptType;
    String operationTitle;
    float cashSum;
    float cashlessSum;
    String documentNumber;
    String kktSn;
    String fnSn;
    String kktRn;
    String fiscalSign;
    String dateForQR;
    String dateForDisplay;
    String OFDName;
    String FNSSite;

    enum Type {
        SELL("sell"),
        RETURN("sell_return");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Only the exact lowercase strings are accepted; any other value throws
         * IllegalArgumentException out of the constructor.
         */
        static Type fromString(String type) {
            if (type.equals("sell"))
                return SELL;
            else if (type.equals("sell_return"))
                return RETURN;
            else
                throw new IllegalArgumentException("wrong receipt type");
        }

        /**
         * With only two constants the default branch cannot be reached, but it is still needed to
         * satisfy the checked return.
         */
        int toInt() throws Exception {
            switch (this) {
                case SELL:
                    return 1;
                case RETURN:
                    return 2;
                default:
                    throw new Exception("wrong receipt type to int");
            }
        }

    }

    ReceiptInfo(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        ownerName = json.getString("org_title");
        ownerINN = json.getString("org_inn");
        receiptType = Type.fromString(json.getString("receipt_type"));
        operationTitle = json.getString("operation_title");
        // A non-numeric sum string throws NumberFormatException rather than JSONException.
        cashSum = Float.parseFloat(json.getString("cash_sum"));
        cashlessSum = Float.parseFloat(json.getString("cashless_sum"));
        documentNumber = json.getString("document_number");
        StringBuilder prefixBuilder = new StringBuilder();
        prefixBuilder.append(documentNumber);
        // The bound uses the unchanged documentNumber length, so exactly 10 minus length zeros are
        // inserted: "123" becomes "0000000123", and ten or more characters are kept as is.
        for (int i = 0; i < 10 - documentNumber.length(); i++)
            prefixBuilder.insert(0, "0");
        documentNumber = prefixBuilder.toString();
        kktSn = json.getString("kkt_sn");
        fnSn = json.getString("fn_sn");
        kktRn = json.getString("kkt_rn");
        fiscalSign = json.getString("fiscal_sign");
        dateForQR = json.getString("date");
        String[] chunks = dateForQR.split("T");
        // The date is expected as yyyyMMdd, then T, then HH followed by the rest of the time, and
        // the rest is appended after the colon. A date part shorter than 8 characters or a time
        // part shorter than 2 throws StringIndexOutOfBoundsException. A date without exactly one T
        // gets the all-zero placeholder.
        if (chunks.length == 2) {
            dateForDisplay = chunks[0].substring(6, 8) + "." + chunks[0].substring(4, 6) + "." + chunks[0].substring(0, 4) + " " + chunks[1].substring(0,2) + ":" + chunks[1].substring(2);
        } else {
            dateForDisplay = "00.00.0000 00:00";
        }
        OFDName = json.getString("ofd_name");
        FNSSite = json.getString("fns_site");
    }

    float getTotal() {
        return cashSum + cashlessSum;
    }

}
