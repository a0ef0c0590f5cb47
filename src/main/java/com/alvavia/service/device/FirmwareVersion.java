/*
 * Parses dot-separated firmware strings into a product type, a release channel and a prefixed
 * version number. It answers major/minor threshold checks and picks upgrade candidates from a
 * collection. parse builds each instance and fills all four string fields, so the other methods
 * assume parse created the object. findUpgradeCandidates, the comparator and compareVersions all
 * order versions segment by segment through compareSegment.
 */
package com.alvavia.service.device;

import com.alvavia.mc.device.LiteStationDevice;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.Messages;

public class FirmwareVersion
{

    private static String DELIMITER = ".";
    /**
     * Product codes accepted in findUpgradeCandidates when a device's type differs from a
     * candidate's type.
     */
    String productCodes[] = {
        Messages.text(""), Messages.text(""), Messages.text(""), Messages.text(""), Messages.text(""), Messages.text(""), Messages.text("")
    };
    private String fullVersion;
    private String productType;
    private String releaseChannel;
    private String versionNumber;

    public FirmwareVersion()
    {
    }

    public static FirmwareVersion parse(String fullVersion)
        throws ParseException
    {
        // DELIMITER is used directly, so empty segments such as ".." collapse and are not counted
        // as tokens.
        StringTokenizer tokenizer = new StringTokenizer(fullVersion, DELIMITER);
        int numberOfTokens = tokenizer.countTokens();
        String versionPrefix = Messages.text("");
        if(numberOfTokens < 6)
            throw new ParseException(String.format(Messages.text(""), new Object[] {
                fullVersion, versionPrefix
            }), 0);
        FirmwareVersion version = new FirmwareVersion();
        version.fullVersion = fullVersion;
        // two leading tokens (product type, release channel) and three trailing tokens are not part of the version number
        numberOfTokens -= 5;
        version.productType = tokenizer.nextToken();
        version.releaseChannel = tokenizer.nextToken();
        StringBuffer ver = new StringBuffer();
        // A channel carrying the version prefix becomes the first version segment. Raising the
        // count reads one extra token, so fewer trailing tokens are left. With 7 tokens
        // A.B.t3.t4.t5.t6.t7 the count is 2; if B has the prefix the number is B.t3.t4.t5,
        // otherwise it is t3.t4.
        if(version.releaseChannel.startsWith(Messages.text("v")))
        {
            ver.append(version.releaseChannel);
            ver.append(DELIMITER);
            numberOfTokens++;
        }
        for(int i = 0; i < numberOfTokens; i++)
        {
            ver.append(tokenizer.nextToken());
            // Adds a delimiter between segments only, never after the last one.
            if(i + 1 != numberOfTokens)
                ver.append(DELIMITER);
        }

        version.versionNumber = ver.toString();
        String version_prefix = Messages.text("v");
        if(!version.versionNumber.startsWith(version_prefix))
            throw new ParseException(String.format(Messages.text(""), new Object[] {
                version_prefix, version.versionNumber
            }), 0);
        // Drops the first character of the prefix-checked string, so the stored number no longer
        // carries the prefix.
        version.versionNumber = version.versionNumber.substring(1);
        return version;
    }

    public int getMajor()
    {
        return parseVersionPart(1);
    }

    public int getMinor()
    {
        return parseVersionPart(2);
    }

    /**
     * Takes the first match in versionNumber, and group 1 or 2 gives major or minor. A digit run
     * beyond the int range makes parseInt throw NumberFormatException.
     */
    private int parseVersionPart(int group)
    {
        Pattern pattern = Pattern.compile(Messages.text("(\\d+)\\.(\\d+)"));
        Matcher matcher = pattern.matcher(versionNumber);
        if(matcher.find())
            return Integer.parseInt(matcher.group(group));
        else
            throw new IllegalArgumentException(String.format(Messages.text(""), new Object[] {
                versionNumber
            }));
    }

    public boolean isAtLeast5_1()
    {
        int major = getMajor();
        // getMinor is evaluated only when major equals 5.
        return major > 5 || major == 5 && getMinor() >= 1;
    }

    public boolean isAtLeast5_2()
    {
        int major = getMajor();
        boolean res = major > 5 || major == 5 && getMinor() >= 2;
        // Below major 5, a 4.x version also counts, as do 3.6 and above. A 3.5 version counts only
        // when the full number matches the extra pattern.
        if(major < 5)
        {
            int minor = getMinor();
            res |= major > 3 || major == 3 && (minor > 5 || minor == 5 && versionNumber.matches(Messages.text("3\\.5\\.[1-9].*")));
        }
        return res;
    }

    @Override
    public boolean equals(Object arg0)
    {
        // Equality depends only on fullVersion, so two instances parsed from the same string are
        // equal.
        if(!(arg0 instanceof FirmwareVersion))
            return false;
        else
            return fullVersion.equals(((FirmwareVersion)arg0).fullVersion);
    }

    public String getFullVersion()
    {
        return fullVersion;
    }

    public String getProductType()
    {
        return productType;
    }

    public String getReleaseChannel()
    {
        return releaseChannel;
    }

    public String getVersionNumber()
    {
        return versionNumber;
    }

    @Override
    public String toString()
    {
        return fullVersion;
    }

    public List<FirmwareVersion> findUpgradeCandidates(String deviceName, Collection<FirmwareVersion> toBeChecked)
    {
        boolean matchFound = false;
        Comparator shortVersionComparator = new FirmwareShortVersionComparator();
        List compatibles = new ArrayList();
        for(Iterator iterator = toBeChecked.iterator(); iterator.hasNext();)
        {
            FirmwareVersion version = (FirmwareVersion)iterator.next();
            // Each candidate gets its own match decision. Equal types match directly. Otherwise
            // the device's product code must equal the candidate's type and appear in
            // productCodes.
            if(!productType.equals(version.productType) && productType.startsWith(Messages.text("")))
            {
                String par_code = LiteStationDevice.getProductCode(deviceName);
                if(par_code != null && par_code.equals(version.productType))
                {
                    for(String pc : productCodes)
                        if(pc.equals(par_code))
                        {
                            matchFound = true;
                            break;
                        }

                } else
                {
                    matchFound = false;
                }
            } else
            {
                matchFound = productType.equals(version.productType);
            }
            if(!matchFound)
                continue;
            // Reset so the next candidate starts unmatched.
            matchFound = false;
            int cmpRes = shortVersionComparator.compare(this, version);
            // Keeps newer short versions. It also keeps equal short versions with a different full
            // string, and older ones with the same major, so 5.3 against 5.1 and 5.1 are both
            // candidates.
            if(cmpRes < 0)
                compatibles.add(version);
            else
            if(cmpRes == 0 && !fullVersion.equals(version.fullVersion))
                compatibles.add(version);
            else
            if(cmpRes > 0 && getMajor() == version.getMajor())
                compatibles.add(version);
        }

        // The newest candidate comes first.
        Collections.sort(compatibles, Collections.reverseOrder(shortVersionComparator));
        return compatibles;
    }

    private static int compareVersions(FirmwareVersion a, FirmwareVersion b)
    {
        if(a == null || b == null)
            throw new IllegalArgumentException(Messages.text(""));
        String segments_a[] = a.versionNumber.split(Messages.text("\\."));
        String segments_b[] = b.versionNumber.split(Messages.text("\\."));
        int check = 0;
        for(int i = 0; i < segments_a.length;)
        {
            if(i + 1 > segments_b.length)
            {
                check = 1;
                break;
            }
            check = compareSegment(segments_a[i], segments_b[i]);
            if(check != 0)
                break;
            i++;
        }

        if(check == 0 && segments_b.length > segments_a.length)
            check = -1;
        return check;
    }

    private static int compareSegment(String a, String b)
    {
        if(a == null && b == null)
            return 0;
        if(a == null && b != null)
            return 1;
        if(b == null)
            return -1;
        // Only the text before the first separator in each segment is compared.
        String str_y[] = a.split(Messages.text("-"));
        String str_x[] = b.split(Messages.text("-"));
        a = str_y[0];
        b = str_x[0];
        // Two numeric parts compare as integers, so 10 ranks above 9. A numeric part ranks below a
        // non-numeric one, and two non-numeric parts compare lexicographically.
        if(a.matches(Messages.text("\\d+")))
        {
            if(b.matches(Messages.text("\\d+")))
            {
                Integer x = new Integer(a);
                Integer y = new Integer(b);
                return x.compareTo(y);
            } else
            {
                return -1;
            }
        }
        return !b.matches(Messages.text("\\d+")) ? a.compareTo(b) : 1;
    }

    public static class FirmwareShortVersionComparator
        implements Comparator<FirmwareVersion>
    {

        @Override
        public int compare(FirmwareVersion a, FirmwareVersion b)
        {
            return compareVersions(a, b);
        }
    }

}
