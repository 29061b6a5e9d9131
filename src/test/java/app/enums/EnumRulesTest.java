package app.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The codes the server sends are parsed with a fallback for codes the app doesn't know. */
public class EnumRulesTest {

    @Test
    public void unknownCodesFallBack() {
        assertEquals(TemplateType.FormTemplate1, TemplateType.parse(106));
        assertEquals(FilterOperator.None, FilterOperator.parse(42));
    }
}
