package sk.quavebex.winiptv.data;

import java.util.ArrayList;

public class ListOfStreams {

    public ArrayList<Stream> streams;

    public ListOfStreams() {
        streams = new ArrayList<>();
    }

    /**
     * Returns the first stream whose quality mark equals qm. Otherwise it returns the nearest lower
     * mark, or else the nearest higher one (a higher mark counts 6 more than its distance). An
     * empty list throws.
     */
    public Stream getStreamWithMark(int qm) {
        int mainNumber = 0;
        int topNumber = Integer.MAX_VALUE;
        int number;

        for (int i = 0; i < streams.size(); i++) {
            number = streams.get(i).getQualityMark() - qm;
            if (number == 0) {
                return streams.get(i);
            }

            if(number < 0) {
                number = Math.abs(number);
            } else {
                number = number + 6;
            }

            if(topNumber > number) {
                topNumber = number;
                mainNumber = i;
            }
        }

        return streams.get(mainNumber);
    }
}
