/*
 * Builds a scrolling isometric map. The constructor gets bytes from readResource, which skips a
 * 4-byte header and expands the rest with an LZSS-style decoder over a 4096-byte window. It then
 * reads width, height and two spacing bytes, followed by two bytes per cell into tiles and
 * overlays. loadTiles must run before render, which tiles a background image and draws each
 * visible cell's 32x16 tile shifted by offsetX and offsetY.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	public String name;
	public int[][] tiles;
	public int[][] overlays;
	public int offsetX, offsetY;
	public int width, height;
	public int spacingX, spacingY;

	private Image mapImage;

	// 将要绘制地图的 地砖 图形文件数组
	private Image[] tileImages;

	private TileMap() {}

	public TileMap(String filename) {

		// 从 文件名（地图文件名） 中截取 地图名称
		this.name = filename.substring(0, filename.length() - 4);

		// 读取压缩数据
		byte[] arrays = readResource(filename);

		// 读入地图宽度、高度（按无符号字节处理）
		if (arrays[0] < 0) {
			// Bytes are signed, so a negative one is mapped back to 128..255: byte -56 (0xC8)
			// gives 72 + 128 = 200.
			this.width = (arrays[0] & 0x7F) + 128;
		} else {
			this.width = arrays[0];
		}
		if (arrays[1] < 0) {
			this.height = (arrays[1] & 0x7F) + 128;
		} else {
			this.height = arrays[1];
		}

		this.spacingX = arrays[2];// X坐标 间隔数
		this.spacingY = arrays[3];// Y坐标 间隔数

		this.tiles = new int[this.width][this.height];// 数值图层
		this.overlays = new int[this.width][this.height];// 覆盖层数据

		// 逐行读出地图数据，每格两个字节
		for (int y = 0; y < this.height; y++) {

			// 循环一行中的每一格
			for (int x = 0; x < this.width; x++) {
				// Cells follow the four header bytes, two per cell in row order: in a 10-wide map,
				// cell (3,2) reads its tile from byte 4 + 40 + 6 = 50 and its overlay from byte
				// 51.
				this.tiles[x][y] = arrays[(y * width * 2 + 2 * x) + 4]; // 等于地图的块号
				this.overlays[x][y] = arrays[(y * width * 2 + 2 * x) + 1 + 4];
			}
		}

	}

	// 加载 多个 地砖 图形文件到内存
	public void loadTiles(String path, int number) {

		// 创建地砖图形数组
		this.tileImages = new Image[number];
		// Slot 0 is never filled, so images land in slots 1..number-1 and tile value 0 has no
		// image.
		int index = 0;

		try {
			
			// 读入地砖大图
			this.mapImage = Image.createImage(path);

			// 循环高度方向上的 地砖数
			for (int i = 0; i < (mapImage.getHeight() / 16); i++) {
				int j = 0;
				
				// 探测 宽度方向上 地砖数
				for (; (j < (this.mapImage.getWidth() / 32))
						&& (index < (this.tileImages.length - 1)); j++, index++) {
					// 依次从一大图中剪切小图存放到 地砖图形文件数组
					this.tileImages[index + 1] = Image.createImage(mapImage, j * 32, i * 16, 32, 16, 0);
				}
			}

			// 释放地砖大图的引用
			mapImage = null;

			// 加载背景图
			mapImage = Image.createImage("/map0.png");

		} catch (IOException e) {
			e.printStackTrace();
		}

		System.gc();

	}

	// 绘制地图
	public void render(Graphics g, int screenWidth, int screenHeight) {

		int width = this.mapImage.getWidth();
		int height = this.mapImage.getHeight();

		// 平铺绘制背景
		for (int i = 0; i < (screenWidth / width) + 3; i++) {
			for (int j = 0; j < (screenHeight / height) + 3; j++) {
				// Drawing starts one image before the wrapped offset and covers size+3 images per
				// axis: with width 64, offsetX -10 and a 240-wide screen, columns start at -74,
				// -10, 54 … 246.
				g.drawImage(this.mapImage, (this.offsetX % width)
						+ ((i - 1) * width), (this.offsetY % height)
						+ (height * (j - 1)), 0);
			}
		}

		// 绘制建筑
		for (int i = 0; i < this.height; i++) {
			for (int j = 0; j < this.width; j++) {
				
				if (Math.abs(tiles[j][i]) == 2)
					continue;
				
				// 描绘出可见的地砖
				if (((((16 * j) - (16 * i)) + this.offsetX) + 32 > 0)
						&& (((16 * j) - (16 * i)) + this.offsetX < screenWidth)) {
					// Cell (j,i) maps to x = 16(j-i)+offsetX, y = 8(j+i)+offsetY and is drawn only
					// if its 32x16 box overlaps the screen; cell (3,1) with zero offsets lands at
					// (32,32).
					if ((((8 * j) + (8 * i)) + this.offsetY) + 16 > 0
							&& (((8 * j) + (8 * i)) + this.offsetY < screenHeight)) {
						// A negative value draws the same image as its absolute value; zero draws
						// nothing.
						if (tiles[j][i] > 0)
							g.drawImage(this.tileImages[tiles[j][i]],
									(16 * j) - (16 * i) + this.offsetX, (8 * j)
											+ (8 * i) + this.offsetY,0);
						else if (tiles[j][i] < 0)
							g.drawImage(this.tileImages[-tiles[j][i]],
									(16 * j) - (16 * i) + this.offsetX, (8 * j)
											+ (8 * i) + this.offsetY,0);
					}
				}

			}
				
		}

	}

	// 读取资源压缩文件
	public byte[] readResource(String path) {

		byte[] returnData = null;
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream(path);
			ByteArrayOutputStream out1 = new ByteArrayOutputStream();

			// 略过文件头的 4 个字节
			is.skip(4);
			// 从压缩文件 流中读出数据存放到 out1字节数组输出流
			byte[] b = new byte[1024];
			int len = 0;
			while ((len = is.read(b)) >= 0) {
				out1.write(b, 0, len);
			}
			is.close();

			// 再从字节数组输出流 读出到 byte 字节数组
			ByteArrayInputStream in = new ByteArrayInputStream(out1
					.toByteArray());
			out1.close();

			ByteArrayOutputStream out2 = new ByteArrayOutputStream();

			// 开始进行解压算法
			decompress(in, out2, 0);

			returnData = out2.toByteArray();
			in.close();
			out2.close();
		} catch (IOException rre) {
			System.out.println("Read Input Error!!!");
			returnData = null;
		}

		return returnData;
	}

	// 读取 包含一部分压缩数据的 字节流， 对压缩数据进行处理
	public final int decompress(ByteArrayInputStream in,
			ByteArrayOutputStream out, int origLength) {

		// 压缩算法: LZ77 系列（滑动窗口 + 标志位）

		// 标志字节（每一位决定下一项是直接数据还是重复数据）
		int flags = 0;

		// 重复长度
		int repeatLength = 0;
		// 重复开始指针
		int repeatStart = 0;

		// 已复制的重复字节计数
		int repeatIndex = 0;
		// 已写出的字节数
		int written = 0;

		// 结果状态标志
		int resultCode = 0;

		// 滑动窗口大小
		int windowSize = 0x1000;
		// 最大重复长度
		int repeatMaskSize = 0x12;
		// 最小重复长度
		int repeatMinSize = 0x02;
		// 窗口写入位置
		int step = 0;

		// 滑动窗口
		byte[] window = new byte[windowSize + repeatMaskSize - 1];

		// 窗口写入起点
		if (resultCode == 0) {
			// Writing starts at 4096 - 18 = 4078, and unwritten window bytes are zero, so early
			// back-references copy zeros.
			step = windowSize - repeatMaskSize;
			flags = 0;
		}

		while (true) {

			// 正在复制重复数据
			if (resultCode == 2) {
				// 如果已复制长度不超过重复长度继续写
				if (repeatIndex <= repeatLength) {

					byte data = window[(repeatStart + repeatIndex)
							& (windowSize - 1)];
					window[step++] = data;
					out.write(data);
					origLength++;
					step &= (windowSize - 1);
					repeatIndex++;
					written++;
					continue;
				}
			}

			// 取下一个标志位
			flags >>>= 1;
			// 标志位用完，读入新的标志字节
			if ((flags & 0x100) == 0) {
				int i;
				if ((i = in.read()) == -1) {
					break;
				}
				// OR-ing 0xFF00 plants marker bits above the flag byte: bit 8 stays set through
				// seven shifts and clears on the eighth, so each flag byte governs eight items;
				// the initial zero forces the first read.
				flags = i | 0xFF00;
			}

			// 标志位 1 直接写入, 0 重复数据
			if ((flags & 0x1) == 0x1) {

				int data;

				// 直接写
				if ((data = in.read()) != -1) {
					window[step++] = (byte) data;
					step &= (windowSize - 1);
					out.write(data);
					resultCode = 1;
					written++;
					origLength++;
					continue;
				}
			} else {

				// 数据重复
				int data1;
				int data2;

				if ((data1 = in.read()) != -1) {
					// A pair gives a 12-bit position (first byte plus the second's high nibble)
					// and a length of its low nibble + 2; since copying runs while repeatIndex <=
					// repeatLength, bytes 0x34, 0x5A copy 13 bytes from 0x534.
					if ((data2 = in.read()) != -1) {
						// 算得重复开始位置
						repeatStart = data1 | ((data2 & 0xF0) << 4);
						// 算得重复长度
						repeatLength = (data2 & 0xF) + repeatMinSize;
						repeatIndex = 0;
						resultCode = 2;
						continue;
					}
				}
			}

			// A literal or pair cut short by the end of input ends decoding.
			break;
		}

		if (written == 0) {
			return -1;
		}
		return written;
	}

}
