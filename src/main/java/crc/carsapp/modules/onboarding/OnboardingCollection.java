/*
 * Holds the onboarding configuration, parsed once from the onboarding_steps XML resource. It
 * records whether onboarding is enabled, the homepage title, icon and details, and the ordered
 * list of steps. getSharedInstance creates the single instance on first use. The constructor walks
 * the XML as a stream of pull events and acts only on start tags. Callers read the steps and
 * homepage values from the shared instance through the package-level getters.
 */
package crc.carsapp.modules.onboarding;

import android.content.Context;
import android.content.res.XmlResourceParser;

import crc.apikit.CrcLogger;
import crc.carsapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OnboardingCollection
{
    private static final String LOG_TAG = "OnboardingCollection";
    /**
     * Created lazily under the class lock; later calls ignore their context argument and reuse
     * this instance.
     */
    private static OnboardingCollection SHARED_INSTANCE;
    /**
     * Stays false unless the onboarding tag carries an enabled attribute that parses as true.
     */
    private boolean m_enabled = false;
    private String m_homepageTitle;
    /**
     * Zero when no homepage tag or icon attribute is present, or when the attribute is not a
     * resource reference.
     */
    private int m_homepageIconResource;
    private String m_homepageDetails;
    private List<OnboardingStep> m_onboardingSteps = new ArrayList<>();

    private OnboardingCollection(Context context)
    {
        XmlResourceParser xmlParser = context.getResources().getXml(R.xml.onboarding_steps);
        if (xmlParser != null)
        {
            try
            {
                // next() advances one event at a time. Text, end tags and other events are
                // skipped, and unknown tag names are ignored, so their attributes are never read.
                int parseEvent = xmlParser.next();
                while (parseEvent != XmlPullParser.END_DOCUMENT)
                {
                    if (parseEvent == XmlPullParser.START_TAG)
                    {
                        String tagName = xmlParser.getName();
                        if ("onboarding".equals(tagName))
                        {
                            int numberOfAttributes = xmlParser.getAttributeCount();
                            for (int index = 0; index < numberOfAttributes; index++)
                            {
                                if ("enabled".equals(xmlParser.getAttributeName(index)))
                                {
                                    m_enabled = xmlParser.getAttributeBooleanValue(index, false);
                                }
                            }
                        }
                        else if ("onboarding_step".equals(tagName))
                        {
                            // The parser is handed over while positioned on this start tag, so the
                            // step can read its own attributes. Steps are collected in document
                            // order and sorted afterward.
                            m_onboardingSteps.add(new OnboardingStep(xmlParser));
                        }
                        else if ("homepage".equals(tagName))
                        {
                            int numberOfAttributes = xmlParser.getAttributeCount();
                            for (int index = 0; index < numberOfAttributes; index++)
                            {
                                String attribute = xmlParser.getAttributeName(index);
                                if ("title".equals(attribute))
                                {
                                    m_homepageTitle = xmlParser.getAttributeValue(index);
                                }
                                else if ("icon".equals(attribute))
                                {
                                    m_homepageIconResource = xmlParser.getAttributeResourceValue(index, 0);
                                }
                                else if ("details".equals(attribute))
                                {
                                    m_homepageDetails = xmlParser.getAttributeValue(index);
                                }
                            }
                        }
                    }
                    parseEvent = xmlParser.next();
                }
                // Sorting uses OnboardingStep's natural ordering, so display order follows that
                // ordering. Collections.sort is stable, so steps that compare equal keep their
                // document order.
                Collections.sort(m_onboardingSteps);
            }
            catch (XmlPullParserException xmlParserException)
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Error parsing onboarding XML" + xmlParserException);
                // Parse and read errors are fatal. The wrapped exception escapes getSharedInstance
                // before SHARED_INSTANCE is assigned, so a later call parses the XML again.
                throw new RuntimeException("Error parsing onboarding XML", xmlParserException);
            }
            catch (IOException e)
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Error reading onboarding XML" + e);
                throw new RuntimeException("Error reading onboarding XML", e);
            }
        }
        else
        {
            CrcLogger.LOG_INFO(LOG_TAG, "No onboarding established for this app instance.");
        }
    }

    public static synchronized OnboardingCollection getSharedInstance(Context context)
    {
        // synchronized keeps two threads from parsing at once and creating separate instances.
        if(SHARED_INSTANCE == null)
        {
            SHARED_INSTANCE = new OnboardingCollection(context);
        }
        return SHARED_INSTANCE;
    }

    public boolean onboardingEnabled()
    {
        return m_enabled;
    }

    List<OnboardingStep> getAllSteps()
    {
        // Returns the shared list itself, not a copy, so a caller's changes are seen by every user
        // of the instance.
        return m_onboardingSteps;
    }

    String getHomepageTitle()
    {
        return m_homepageTitle;
    }

    int getHomepageIconResource()
    {
        return m_homepageIconResource;
    }

    String getHomepageDetails()
    {
        return m_homepageDetails;
    }
}
