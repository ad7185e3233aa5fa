/*
 * Builds FilterComplex objects that wire video input paths through labelled filter entries to an
 * output path. The three orientation builders share one pattern: for each OrientationEvent they
 * add two entries fed from the same input. The first carries the event's timestamp plus
 * orientation-derived arguments, and the second is a filler entry with only timestamp and
 * duration. Both output labels go into a pending list, which is merged pairwise into two whenever
 * it holds four, so the graph keeps two running chains. A closing entry then consumes whatever
 * labels remain.
 */
package com.veldano.util.ffmpeg;

import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

public class FilterComplexBuilder {
    /**
     * Corner choices accepted by overlayVideo.
     */
    public static enum Position {
        TopLeft, TopRight, BottomLeft, BottomRight
    }

    public static FilterComplex mergeVideo(Path inputPath1, Path inputPath2, Path outputPath, boolean inputsWithAudioStream) {
        List<Path> videoInputList = new LinkedList<Path>();
        videoInputList.add(inputPath1);
        videoInputList.add(inputPath2);

        FilterComplex fc = new FilterComplex(videoInputList, outputPath);
        //TODO mergeVideo

        return fc;
    }

    public static FilterComplex overlayVideo(Path inputPath1, Path inputPath2, Path outputPath, FilterComplexBuilder.Position position) {
        List<Path> videoInputList = new LinkedList<Path>();
        videoInputList.add(inputPath1);
        videoInputList.add(inputPath2);

        FilterComplex fc = new FilterComplex(videoInputList, outputPath);
        //TODO Write overlayVideo

        return fc;
    }

    /**
     * Events are chained in list order, and this method does not sort them. With three events, the
     * pending list is [a1, f1] after the first; the second makes four labels, merged into [p2,
     * q2]; the third gives [p2, q2, a3, f3], merged into [p3, q3]; and the closing entry receives
     * p3 and q3.
     */
    public static FilterComplex orientVideo(Path inputPath, Path outputPath, List<OrientationEvent> orientationEvents) {
        LinkedList<String> orientationOutputs = new LinkedList<>();
        // Suffix for every label made in one iteration, so the labels of the nth event end in n;
        // it starts at 1 and rises once per event.
        int orientCount = 1;

        FilterComplex fc = new FilterComplex(inputPath, outputPath);

        for (OrientationEvent event : orientationEvents) {
            double ts = event.getTimestamp();
            double duration = event.getDuration();

            // Label of the per-event entry, whose two formatted arguments take the timestamp and
            // then the duration with the raw orientation value.
            String availOut = FilterComplex.FilterComplexStrings.decode("") + orientCount;
            fc.addFilterEntry(FilterComplex.FilterComplexStrings.decode(""), new String[] {FilterComplex.FilterComplexStrings.decode("")},
                    new String[] {availOut},
                    String.format(FilterComplex.FilterComplexStrings.decode(""), ts),
                    String.format(FilterComplex.FilterComplexStrings.decode(""), duration, event.getOrientation()));
            orientationOutputs.add(availOut);

            // Filler entry built from the same input and timestamp but formatted with the duration
            // alone, giving the second label for this event.
            String fillerOut = FilterComplex.FilterComplexStrings.decode("") + orientCount;
            fc.addFilterEntry(FilterComplex.FilterComplexStrings.decode(""), new String[] {FilterComplex.FilterComplexStrings.decode("")},
                    new String[] {fillerOut},
                    String.format(FilterComplex.FilterComplexStrings.decode(""), ts),
                    String.format(FilterComplex.FilterComplexStrings.decode(""), duration));
            orientationOutputs.add(fillerOut);

            // The list reaches four only when this event's pair lands on two earlier labels. That
            // happens first at the second event and then at every later one, since each merge
            // leaves two.
            if (orientationOutputs.size() == 4) {
                // Combine the four pending outputs pairwise into two
                String[] events = orientationOutputs.toArray(new String[0]);
                orientationOutputs.clear();

                // events[0] and events[2] are the earlier and the new per-event labels, so this
                // extends the per-event chain; events[1] and events[3] extend the filler chain
                // below.
                String pairedOut1 = FilterComplex.FilterComplexStrings.decode("") + orientCount;
                fc.addFilterEntry(FilterComplex.FilterComplexStrings.decode(""),
                        new String[] {events[0], events[2]},
                        new String[] {pairedOut1});
                orientationOutputs.add(pairedOut1);

                String pairedOut2 = FilterComplex.FilterComplexStrings.decode("") + orientCount;
                // Unlike the first merge, this entry passes one extra trailing argument.
                fc.addFilterEntry(FilterComplex.FilterComplexStrings.decode(""),
                        new String[] {events[1], events[3]}, new String[] {pairedOut2},
                        FilterComplex.FilterComplexStrings.decode(""));
                orientationOutputs.add(pairedOut2);
            }

            orientCount++;
        }


        // The closing entry takes whatever is pending. That is nothing for an empty event list,
        // the two labels of a lone event, or otherwise the last pair of merged labels.
        fc.addFilterEntry(FilterComplex.FilterComplexStrings.decode(""),
                orientationOutputs.toArray(new String[0]),
                new String[] {FilterComplex.FilterComplexStrings.decode("")},
                FilterComplex.FilterComplexStrings.decode(""));

        return fc;
    }

    /**
     * Same chaining as orientVideo, but the per-event entry is formatted with a transpose argument
     * chosen from the orientation and two size arguments built from the event's width and height.
     */
    public static FilterComplex orientVideoWithScaledTranspose(Path inputPath, Path outputPath, List<OrientationEvent> orientationEvents) {
        LinkedList<String> orientationOutputs = new LinkedList<>();
        int orientCount = 1;

        FilterComplex fc = new FilterComplex(inputPath, outputPath);

        for (OrientationEvent event : orientationEvents) {
            double ts = event.getTimestamp();
            double duration = event.getDuration();
            // Both are 0 when the event came from the two-argument constructor and no setter was
            // called.
            int width = event.getWidth();
            int height = event.getHeight();
            String availOut = FilterComplex.FilterComplexStrings.decode("") + orientCount;
            String transStr = null;
            // Only 90, 180 and 270 choose a value; any other orientation leaves transStr null, and
            // that null is what the format call below receives.
            switch (event.getOrientation()) {
            case 90:
                transStr = FilterComplex.FilterComplexStrings.decode("");
                break;
            case 180:
                transStr = FilterComplex.FilterComplexStrings.decode("");
                break;
            case 270:
                transStr = FilterComplex.FilterComplexStrings.decode("");
                break;
            }
            // Picks the side from the frame shape: for 1920x1080, width exceeds height, so a fixed
            // prefix is joined to 1080, while for 720x1280, 720 is joined to a fixed suffix. A
            // square frame takes the second form.
            String scaleStr = width > height ? FilterComplex.FilterComplexStrings.decode("") + height : width + FilterComplex.FilterComplexStrings.decode("");
            // Joins both dimensions with fixed parts, e.g. 1920, a fixed part, 1080, then another
            // fixed part.
            String filterStr = width + FilterComplex.FilterComplexStrings.decode("") + height + FilterComplex.FilterComplexStrings.decode("");
            fc.addFilterEntry(FilterComplex.FilterComplexStrings.decode(""),
                    new String[] {FilterComplex.FilterComplexStrings.decode("")}, new String[] {availOut},
                    String.format(FilterComplex.FilterComplexStrings.decode(""), ts),
                    String.format(FilterComplex.FilterComplexStrings.decode(""), duration, transStr, scaleStr, filterStr));
            orientationOutputs.add(availOut);

            String fillerOut = FilterComplex.FilterComplexStrings.decode("") + orientCount;
            fc.addFilterEntry(FilterComplex.FilterComplexStrings.decode(""), new String[] {FilterComplex.FilterComplexStrings.decode("")},
                    new String[] {fillerOut},
                    String.format(FilterComplex.FilterComplexStrings.decode(""), ts),
                    String.format(FilterComplex.FilterComplexStrings.decode(""), duration));
            orientationOutputs.add(fillerOut);

            // Pairwise merge identical to orientVideo: the per-event labels join one chain, the
            // filler labels the other.
            if (orientationOutputs.size() == 4) {
                // Combine the four pending outputs pairwise into two
                String[] events = orientationOutputs.toArray(new String[0]);
                orientationOutputs.clear();

                String pairedOut1 = FilterComplex.FilterComplexStrings.decode("") + orientCount;
                fc.addFilterEntry(FilterComplex.FilterComplexStrings.decode(""),
                        new String[] {events[0], events[2]}, new String[] {pairedOut1});
                orientationOutputs.add(pairedOut1);

                String pairedOut2 = FilterComplex.FilterComplexStrings.decode("") + orientCount;
                fc.addFilterEntry(FilterComplex.FilterComplexStrings.decode(""),
                        new String[] {events[1], events[3]}, new String[] {pairedOut2},
                        FilterComplex.FilterComplexStrings.decode(""));
                orientationOutputs.add(pairedOut2);
            }

            orientCount++;
        }


        // Closing entry over the zero or two pending labels, as in orientVideo.
        fc.addFilterEntry(FilterComplex.FilterComplexStrings.decode(""),
                orientationOutputs.toArray(new String[0]), new String[] {FilterComplex.FilterComplexStrings.decode("")},
                FilterComplex.FilterComplexStrings.decode(""));

        return fc;
    }

    /**
     * Like the scaled variant, but the per-event entry is formatted with only the duration and the
     * transpose argument, with no width or height involved.
     */
    public static FilterComplex orientVideoWithSimpleTranspose(Path inputPath, Path outputPath, List<OrientationEvent> orientationEvents) {
        LinkedList<String> orientationOutputs = new LinkedList<>();
        int orientCount = 1;

        FilterComplex fc = new FilterComplex(inputPath, outputPath);

        for (OrientationEvent event : orientationEvents) {
            double ts = event.getTimestamp();
            double duration = event.getDuration();

            String availOut = FilterComplex.FilterComplexStrings.decode("") + orientCount;
            String transStr = null;
            // As in the scaled variant, an orientation other than 90, 180 or 270 leaves transStr
            // null for the format call.
            switch (event.getOrientation()) {
            case 90:
                transStr = FilterComplex.FilterComplexStrings.decode("");
                break;
            case 180:
                transStr = FilterComplex.FilterComplexStrings.decode("");
                break;
            case 270:
                transStr = FilterComplex.FilterComplexStrings.decode("");
                break;
            }
            fc.addFilterEntry(FilterComplex.FilterComplexStrings.decode(""),
                    new String[] {FilterComplex.FilterComplexStrings.decode("")}, new String[] {availOut},
                    String.format(FilterComplex.FilterComplexStrings.decode(""), ts),
                    String.format(FilterComplex.FilterComplexStrings.decode(""), duration, transStr));
            orientationOutputs.add(availOut);

            String fillerOut = FilterComplex.FilterComplexStrings.decode("") + orientCount;
            fc.addFilterEntry(FilterComplex.FilterComplexStrings.decode(""), new String[] {FilterComplex.FilterComplexStrings.decode("")}, new String[] {fillerOut},
                    String.format(FilterComplex.FilterComplexStrings.decode(""), ts), String.format(FilterComplex.FilterComplexStrings.decode(""), duration));
            orientationOutputs.add(fillerOut);

            // The four pending labels are merged pairwise into two, as in the other builders.
            if (orientationOutputs.size() == 4) {
                // Combine the four pending outputs pairwise into two
                String[] events = orientationOutputs.toArray(new String[0]);
                orientationOutputs.clear();

                String pairedOut1 = FilterComplex.FilterComplexStrings.decode("") + orientCount;
                fc.addFilterEntry(FilterComplex.FilterComplexStrings.decode(""),
                        new String[] {events[0], events[2]}, new String[] {pairedOut1});
                orientationOutputs.add(pairedOut1);

                String pairedOut2 = FilterComplex.FilterComplexStrings.decode("") + orientCount;
                fc.addFilterEntry(FilterComplex.FilterComplexStrings.decode(""),
                        new String[] {events[1], events[3]}, new String[] {pairedOut2},
                        FilterComplex.FilterComplexStrings.decode(""));
                orientationOutputs.add(pairedOut2);
            }

            orientCount++;
        }


        // Receives nothing, one event's two labels, or the last merged pair, depending on how many
        // events were given.
        fc.addFilterEntry(FilterComplex.FilterComplexStrings.decode(""),
                orientationOutputs.toArray(new String[0]),
                new String[] {FilterComplex.FilterComplexStrings.decode("")},
                FilterComplex.FilterComplexStrings.decode(""));

        return fc;
    }
}
