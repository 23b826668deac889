/*
 * WorkActivity's frame grabber: decodes a video's frames over a range of its duration with
 * FFmpeg and writes each as <dir>/frame<i>.jpg.
 */
#include <jni.h>
#include <stdio.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswscale/swscale.h>

/* 0 to 50: the first half of the conversion's progress */
static volatile int g_nProgress = 0;

static int writeJpeg(AVFrame *frame, const char *szFile)
{
	const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_MJPEG);
	AVCodecContext *enc = avcodec_alloc_context3(codec);
	AVFrame *out = av_frame_alloc();
	AVPacket *pkt = av_packet_alloc();
	struct SwsContext *sws = sws_getContext(frame->width, frame->height, frame->format,
		frame->width, frame->height, AV_PIX_FMT_YUVJ420P, SWS_BICUBIC, NULL, NULL, NULL);
	int nRet = -1;
	enc->width = out->width = frame->width;
	enc->height = out->height = frame->height;
	enc->pix_fmt = out->format = AV_PIX_FMT_YUVJ420P;
	enc->time_base = (AVRational){1, 25};
	enc->flags |= AV_CODEC_FLAG_QSCALE;
	out->quality = FF_QP2LAMBDA * 3;
	if (sws && av_frame_get_buffer(out, 0) == 0 && avcodec_open2(enc, codec, NULL) == 0) {
		sws_scale(sws, (const uint8_t * const *)frame->data, frame->linesize, 0, frame->height, out->data, out->linesize);
		if (avcodec_send_frame(enc, out) == 0 && avcodec_receive_packet(enc, pkt) == 0) {
			FILE *file = fopen(szFile, "wb");
			if (file) {
				nRet = fwrite(pkt->data, 1, pkt->size, file) == (size_t)pkt->size ? 0 : -1;
				fclose(file);
			}
		}
	}
	sws_freeContext(sws);
	av_packet_free(&pkt);
	av_frame_free(&out);
	avcodec_free_context(&enc);
	return nRet;
}

/* nDuration is in whole seconds; nSeekStart and nSeekEnd are percentages of it. Returns the count written. */
JNIEXPORT jint JNICALL Java_com_CalmeTra_jabjab_1gif_1keyboard_WorkActivity_naMainGIF(JNIEnv *env, jclass clazz,
	jstring strVideoPath, jstring strOutputDir, jint nDuration, jint nSeekStart, jint nSeekEnd)
{
	const char *szPath = (*env)->GetStringUTFChars(env, strVideoPath, NULL);
	const char *szDir = (*env)->GetStringUTFChars(env, strOutputDir, NULL);
	double start = (double)nDuration * nSeekStart / 100, end = (double)nDuration * nSeekEnd / 100;
	AVFormatContext *fmt = NULL;
	AVCodecContext *dec = NULL;
	const AVCodec *codec = NULL;
	AVPacket *pkt = av_packet_alloc();
	AVFrame *frame = av_frame_alloc();
	int nCount = 0, nStream = -1, bDone = 0;
	char szFile[4096];

	g_nProgress = 0;
	av_log_set_level(AV_LOG_ERROR);
	if (avformat_open_input(&fmt, szPath, NULL, NULL) == 0 && avformat_find_stream_info(fmt, NULL) >= 0)
		nStream = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0);
	if (nStream >= 0) {
		AVStream *stream = fmt->streams[nStream];
		double timeBase = av_q2d(stream->time_base);
		int64_t offset = stream->start_time == AV_NOPTS_VALUE ? 0 : stream->start_time;
		dec = avcodec_alloc_context3(codec);
		avcodec_parameters_to_context(dec, stream->codecpar);
		if (avcodec_open2(dec, codec, NULL) == 0) {
			av_seek_frame(fmt, nStream, offset + (int64_t)(start / timeBase), AVSEEK_FLAG_BACKWARD);
			while (!bDone) {
				int nRead = av_read_frame(fmt, pkt);
				if (nRead >= 0 && pkt->stream_index != nStream) {
					av_packet_unref(pkt);
					continue;
				}
				/* at the end of the file a NULL packet drains the decoder */
				avcodec_send_packet(dec, nRead >= 0 ? pkt : NULL);
				av_packet_unref(pkt);
				while (!bDone && avcodec_receive_frame(dec, frame) == 0) {
					double t = (frame->best_effort_timestamp - offset) * timeBase;
					if (t >= end) {
						bDone = 1;
					} else if (t >= start) {
						snprintf(szFile, sizeof(szFile), "%s/frame%d.jpg", szDir, nCount);
						if (writeJpeg(frame, szFile) == 0)
							nCount++;
						g_nProgress = (int)(50 * (t - start) / (end - start));
					}
				}
				if (nRead < 0)
					bDone = 1;
			}
		}
	}
	g_nProgress = 50;
	avcodec_free_context(&dec);
	avformat_close_input(&fmt);
	av_frame_free(&frame);
	av_packet_free(&pkt);
	(*env)->ReleaseStringUTFChars(env, strVideoPath, szPath);
	(*env)->ReleaseStringUTFChars(env, strOutputDir, szDir);
	return nCount;
}

JNIEXPORT jint JNICALL Java_com_CalmeTra_jabjab_1gif_1keyboard_WorkActivity_naProgress(JNIEnv *env, jclass clazz)
{
	return g_nProgress;
}
