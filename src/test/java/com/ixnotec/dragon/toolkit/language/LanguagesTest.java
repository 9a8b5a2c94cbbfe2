package com.ixnotec.dragon.toolkit.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {

    @Test
    public void findsTheSameLanguageFromLocaleCloudAndEngineLanguages() {
        String code = GrammarLanguage.getGrammarLanguage(Locale.CANADA_FRENCH);
        assertEquals("fra-CAN", code);

        Language language = Languages.lookupFromGrammarLanguage(code);
        assertSame(VoconRecognizer.Languages.CANADIAN_FRENCH, language.getVoconLanguage());
        assertSame(language, Languages.lookupFromCloudLanguage(code));
        assertSame(language, Languages.lookupFromElvisLanguage(ElvisRecognizer.Languages.CANADIAN_FRENCH));
        assertSame(language, Languages.lookupFromVocalizerLanguage(Vocalizer.Languages.CANADIAN_FRENCH));
        assertSame(language, Languages.lookupFromVoconLanguage(VoconRecognizer.Languages.CANADIAN_FRENCH));

        // Spanish of the United States is Latin American Spanish.
        assertSame(Languages.lookupFromVoconLanguage(VoconRecognizer.Languages.MEXICAN_SPANISH),
                Languages.lookupFromGrammarLanguage(GrammarLanguage.getGrammarLanguage(new Locale("es", "US"))));
        assertNull(Languages.lookupFromGrammarLanguage("fra-fra"));
    }
}
