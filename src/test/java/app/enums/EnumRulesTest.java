package app.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The codes the server sends are parsed with a fallback for codes the app doesn't know. */
public class EnumRulesTest {

    @Test
    public void knownCodesParseToTheirConstant() {
        assertEquals(TemplateType.TableListTemplate6, TemplateType.parse(105));
        assertEquals(TemplateType.OfflineModeTableListTemplate, TemplateType.parse(800));
        assertEquals(FilterOperator.IsNullOrEmptyNot, FilterOperator.parse(8));
    }

    @Test
    public void unknownCodesFallBack() {
        assertEquals(TemplateType.FormTemplate1, TemplateType.parse(106));
        assertEquals(FilterOperator.None, FilterOperator.parse(42));
    }
}
