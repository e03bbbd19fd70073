/*
 * Holds one tutorial step: a position number, a description and the resource name of an animated
 * GIF. A step is built either from XML attributes or from a Parcel. writeToParcel and the Parcel
 * constructor both go through one Bundle with the same three keys, so they must change together.
 * Steps order themselves by position through compareTo.
 */
package crc.carsapp.modules.onboarding;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

class OnboardingStep implements Parcelable, Comparable<OnboardingStep>
{
    private final static String STEP_KEY = "step";
    private final static String DESCRIPTION_KEY = "description";
    private final static String ANIMATED_GIF_FILENAME_KEY = "animatedGifFilename";

    private int m_step;
    private String m_description;
    private String m_animatedGifFilename;

    /**
     * Attribute names must match exactly. Unknown attributes are ignored, and if an attribute
     * appears twice the later one wins. A missing attribute leaves its field at its default: 0 for
     * the step, null for the two strings.
     */
    OnboardingStep(AttributeSet attrs)
    {

        int numAttributes = attrs.getAttributeCount();
        for (int i = 0; i < numAttributes; i++)
        {

            String name = attrs.getAttributeName(i);

            if ("position".equals(name))
            {
                m_step = attrs.getAttributeIntValue(i, 0);
            }
            else if ("displayDetails".equals(name))
            {
                m_description = attrs.getAttributeValue(i);
            }
            else if ("gif".equals(name))
            {
                m_animatedGifFilename = attrs.getAttributeValue(i);
            }
        }
    }

    private OnboardingStep(Parcel parcel)
    {

        // Passing this class's loader lets the Bundle resolve its contents when it is unparcelled.
        Bundle bundle = parcel.readBundle(OnboardingStep.class.getClassLoader());
        m_step = bundle.getInt(STEP_KEY);
        m_description = bundle.getString(DESCRIPTION_KEY);
        m_animatedGifFilename = bundle.getString(ANIMATED_GIF_FILENAME_KEY);
    }

    int getStep()
    {
        return m_step;
    }

    public String getDescription()
    {
        return m_description;
    }

    String getAnimatedGifFilename()
    {
        return m_animatedGifFilename;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {

        // Capacity 3 matches the three keys written below.
        Bundle bundle = new Bundle(3);
        bundle.putInt(STEP_KEY, m_step);
        bundle.putString(DESCRIPTION_KEY, m_description);
        bundle.putString(ANIMATED_GIF_FILENAME_KEY, m_animatedGifFilename);
        parcel.writeBundle(bundle);
    }

    public static final Parcelable.Creator<OnboardingStep> CREATOR = new Parcelable.Creator<OnboardingStep>()
    {
        public OnboardingStep createFromParcel(Parcel parcel)
        {
            return new OnboardingStep(parcel);
        }

        public OnboardingStep[] newArray(int size)
        {
            return new OnboardingStep[size];
        }
    };

    @Override
    public int compareTo(@NonNull OnboardingStep onboardingStep)
    {
        // Ascending by position. For example, step 2 against step 5 gives -3, so step 2 sorts
        // first; equal positions compare as 0.
        return getStep() - onboardingStep.getStep();
    }
}
