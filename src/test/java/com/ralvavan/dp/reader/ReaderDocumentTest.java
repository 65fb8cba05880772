/*
 * Checks that the sample issue's XML becomes the reader model: articles, layouts, the mapping from
 * pages to articles, anchors, element descriptions and their actions. parse is the helper the
 * other reader tests use to turn action XML into action descriptions. It runs a SAX parse with
 * AVEActionsParser as the handler, then reads the actions the handler collected.
 */
package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.reader.controller.AVEDocumentController;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription.TriggerType;
import com.ralvavan.dp.reader.model.actions.AveActionGoToArticle;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveActionStartGame;
import com.ralvavan.dp.reader.model.actions.AveActionUpdateText;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LETextDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.parser.AVEActionsParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class ReaderDocumentTest {

    @Test
    public void theSampleDocumentBecomesTheModel() throws Exception {
        // The path is relative to the working directory, the same folder as
        // ReaderActivityTest.ISSUE.
        AVEDocument doc = AVEDocumentController.getDocumentController().loadDocument("stubs/data/issues/issue-001");

        assertEquals(AVEDocument.NavigationModeType.SWIPE, doc.getArticleNavigation());
        assertEquals(3, doc.getArticles().size());
        Layout features = doc.getArticles().get(doc.getIndexForArticle("features")).getLayouts().get(0);
        // assertSame rather than assertEquals: the layout holds the one named description from the
        // document, not a copy.
        assertSame(doc.getLayoutDescription("main"), features.getLayoutDescription());
        assertEquals(3, features.getPages().size());
        // Page indexes count across the whole document. Pages 1 and 3 both map to article index 1,
        // so that one article spans at least pages 1 to 3.
        assertEquals(1, doc.getIndexArticleFromPageIndexAVEPDF(1));
        assertEquals(1, doc.getIndexArticleFromPageIndexAVEPDF(3));
        assertEquals(Anchor.AnchorType.ImgCollectionContentIndex, doc.getAnchor("photo-3").getAnchorType());
        // The anchor index is zero-based, so 2 is the gallery's third image, which
        // ReaderActivityTest expects to be gallery-3.
        assertEquals(2, doc.getAnchor("photo-3").getIndexInLayoutElement());

        LEImageCollectionDescription gallery = (LEImageCollectionDescription) doc.findLayoutElementDescriptionByID("gallery");
        assertEquals(LEImageCollectionDescription.SLIDESHOW_EFFECT_FADE, gallery.getSlideshowEffect());
        assertEquals(Arrays.asList("photos"), gallery.getGroupsIDs());
        // Asset paths come back prefixed with the folder given to loadDocument, so they stay
        // relative when that folder is relative.
        assertEquals("stubs/data/issues/issue-001/assets/photo1.png", gallery.getLayoutElementsImageDescription().get(0).getFilePath());
        assertTrue(doc.findLayoutElementDescriptionByID("notes-end") instanceof LEMarkerDescription);
        // The model still holds the --afdpbodystyle-- placeholder. ElementsOnSampleIssueTest
        // checks that it is gone once the text reaches its web view.
        assertTrue(((LETextDescription) doc.findLayoutElementDescriptionByID("cover-title")).getHTMLContentWithStyle().contains("--afdpbodystyle--"));
        assertEquals(Constants.FileSourceType.File, ((LEWebViewDescription) doc.findLayoutElementDescriptionByID("web")).getFileSource().getType());

        AveActionGoToArticle goTo = (AveActionGoToArticle) doc.findLayoutElementDescriptionByID("b-gallery").getAveActions(TriggerType.Click).get(0);
        assertEquals("features", goTo.getArticleID());
        assertEquals(1, goTo.getPageIndex());
        AveActionStartGame start = (AveActionStartGame) doc.findLayoutElementDescriptionByID("b-game").getAveActions(TriggerType.Click).get(0);
        // The action keeps its source XML exactly as written, including single quotes and
        // attribute order, so the whole string must match.
        assertEquals("<action type='start' triggerType='Click' contentID='web' timeLeft='5'/>", start.getXML());
    }

    @Test
    public void theActionsOfAWebPageKeepTheirSpecialTypes() throws Exception {
        List<AveActionDescription> actions = parse("<actions><action type='setText' contentID='score' text='10'/>"
                + "<action type='-20' targetPosition='3'/><action type='-21' markerId='m'/></actions>");

        // The attribute text='10' is read as the number 10 rather than kept as a string.
        assertEquals(10, ((AveActionUpdateText) actions.get(0)).getText());
        assertEquals(3, ((AveActionMediaGoTo) actions.get(1)).getTargetPosition());
        assertEquals("m", ((AveActionGoToMarker) actions.get(2)).getMarkerId());
    }

    public static List<AveActionDescription> parse(String xml) throws Exception {
        AVEActionsParser<AveActionDescription> parser = new AVEActionsParser<AveActionDescription>();
        // The XML is encoded as UTF-8 bytes for the parser to decode. The parser object is the SAX
        // handler and fills its list as elements arrive.
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), parser);
        // Callers also pass a single bare action element with no enclosing actions element and
        // take item 0 of the result.
        return parser.getAveActions();
    }
}
