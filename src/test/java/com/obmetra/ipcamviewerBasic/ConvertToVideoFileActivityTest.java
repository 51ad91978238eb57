/*
 * Checks that converting a recording writes one video frame for each saved picture that falls
 * inside the chosen length. The test saves pictures into a temporary record folder and puts a
 * PlaybackTracker on the first of them. It then drives ConvertToVideoFileActivity through its
 * length spinner and convert button, and countVideoFrames decodes the resulting MP4 with FFmpeg to
 * count the frames it holds.
 */
package com.obmetra.ipcamviewerBasic;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.ipcamviewerBasic.background.BackgroundRecord;
import com.obmetra.webcamdatabase.CameraRow;

import java.io.File;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.PointerPointer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ConvertToVideoFileActivityTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/** Decodes the video stream of the file; returns how many frames it holds. */
	static int countVideoFrames(File f) {
		AVFormatContext fmt = new AVFormatContext(null);
		// A non-zero code means FFmpeg could not open or probe the file, and the assert stops the
		// count there.
		assertEquals(0, avformat_open_input(fmt, f.getAbsolutePath(), null, null));
		avformat_find_stream_info(fmt, (PointerPointer<?>) null);
		// The stream index found here is compared with each packet's stream_index below, so
		// packets of other streams are skipped.
		int iStream = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, (AVCodec) null, 0);
		AVCodec codec = avcodec_find_decoder(fmt.streams(iStream).codecpar().codec_id());
		AVCodecContext ctx = avcodec_alloc_context3(codec);
		// Copies the stream's codec parameters, such as frame size, pixel format and extradata,
		// into the context; without them the decoder cannot interpret the packets.
		avcodec_parameters_to_context(ctx, fmt.streams(iStream).codecpar());
		assertEquals(0, avcodec_open2(ctx, codec, (AVDictionary) null));
		AVPacket pkt = av_packet_alloc();
		AVFrame frame = av_frame_alloc();
		int iFrames = 0;
		while (av_read_frame(fmt, pkt) >= 0) {
			// One packet can yield no frame or several, so frames are received in a loop until the
			// decoder asks for more input.
			if (pkt.stream_index() == iStream && avcodec_send_packet(ctx, pkt) >= 0)
				while (avcodec_receive_frame(ctx, frame) >= 0)
					iFrames++;
			// Releases the packet's data before the next read reuses pkt.
			av_packet_unref(pkt);
		}
		// A null packet puts the decoder into draining mode. Decoders that hold frames back for
		// reordering only release them now, so skipping this would undercount.
		avcodec_send_packet(ctx, null);
		while (avcodec_receive_frame(ctx, frame) >= 0)
			iFrames++;
		// Frees in reverse order of allocation, and closes the format context last because the
		// codec context was filled from its stream.
		av_frame_free(frame);
		av_packet_free(pkt);
		avcodec_free_context(ctx);
		avformat_close_input(fmt);
		return iFrames;
	}

	@Test
	public void convertingARecordingGivesAVideoOfItsFrames() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The record folder sits under the temporary root, and the video is expected in a Videos
		// folder beside it, as the path below shows.
		RecordSettings rs = RecordTestSupport.useRecordPath(app, _folder.newFolder("Record"));
		CameraRow porch = RecordTestSupport.addCamera(app, "Porch", "http://127.0.0.1:1/image.jpg");
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN };
		// Seconds 50 to 54 of the same minute, one colour each, give the five frames the video
		// must hold.
		for (int i = 0; i < colors.length; i++)
			RecordTestSupport.saveFrame(rs, porch, "2024-05-01 10:00:5" + i, colors[i]);
		// over a minute after the first frame: past the length chosen
		RecordTestSupport.saveFrame(rs, porch, "2024-05-01 10:02:00", Color.WHITE);
		PlaybackTracker tracker = new PlaybackTracker(rs);
		// Hour 10, minute 0 and no file name put the tracker on the first frame at or after 10:00,
		// the one at 10:00:50, where the conversion starts.
		tracker.doSearch(BackgroundRecord.createDirNameForCameraRow(porch), 0, 10, 0, null);

		ConvertToVideoFileActivity activity = Robolectric.buildActivity(ConvertToVideoFileActivity.class,
				ConvertToVideoFileActivity.createIntent(app, tracker)).setup().get();
		// Selects index 1 of the length spinner; the expected count of 5 means the frame at
		// 10:02:00 falls outside that length.
		SpinnerUtils.selectSpinnerValue((Spinner) activity.findViewById(R.id.convert_length), 1);
		activity.findViewById(R.id.btnConvert).performClick();
		TextView status = activity.findViewById(R.id.convert_status);
		long lDeadline = System.currentTimeMillis() + 20000;
		// Idles the main looper so the results the conversion thread posts are run, until
		// _threadConvert is cleared or 20 seconds pass.
		while (activity._threadConvert != null && System.currentTimeMillis() < lDeadline) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		// The name is the camera's directory name plus the first frame's time, written with dashes
		// and milliseconds.
		File video = new File(_folder.getRoot(), "Videos/" + BackgroundRecord.createDirNameForCameraRow(porch) + "_2024-05-01_10-00-50-000.mp4");
		assertEquals(app.getString(R.string.convert_done, 5, video.getAbsolutePath()), status.getText().toString());
		assertTrue(video.length() > 0);
		// Five decoded frames mean each picture inside the length became one video frame and the
		// white picture was left out.
		assertEquals(5, countVideoFrames(video));
	}
}
