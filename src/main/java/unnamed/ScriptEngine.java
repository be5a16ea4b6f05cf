/*
 * Loads a compiled script resource into per-page arrays of short-encoded instructions and
 * interprets them, with all state held in static fields. startScript must run first: it resets the
 * engine, reads the prologue into the 100-byte variable bank and loads page 0, and runScript then
 * executes a page. Calls push the page and instruction position on a fixed eight-entry return
 * stack. Conditionals compare literals or variables and jump forward when false. Other opcodes are
 * passed with their operand values to the scene. String operands live in a shared table indexed by
 * their operand value and read back through getString.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/*
Script file layout:
  short  prologue length
  bytes  prologue (initial variable values)
  short  number of pages
  int    offset table, one entry per page
page:
  short  number of instructions
  instruction:
    short  opcode
    byte   number of operands
    operands (type byte followed by its value); conditionals (-1) carry an
    operator byte per comparison and a trailing jump offset

In memory each instruction is stored as:
  0  opcode
  1  number of operands
  2  operand type
  3  operand value
  [repeat]
*/

public final class ScriptEngine {
	/**
	 * Variable bank of 100 signed bytes; the prologue fills its first bytes, assignments write it,
	 * and the save and load methods copy all of it.
	 */
	public static byte[] variables;
	/**
	 * String table; a slot holding "" has been freed by an unload and can be reused by the next
	 * string operand.
	 */
	private static Vector strings = new Vector();
	/**
	 * Indexed as [page][instruction][slot]; a null page has not been loaded yet or was unloaded.
	 */
	private static short[][][] scripts;
	private static short[] args;
	/**
	 * Each entry holds the calling page and the pc of its call instruction; with eight entries,
	 * calls can nest eight deep.
	 */
	private static short[][] returnStack;
	private static byte stackDepth;
	private static short currentScript;
	private static short pc;
	private static boolean running;
	private static boolean ready;
	private static String scriptName;


	/**
	 * Clears every loaded page and empties the string table, so string indices restart at 0, then
	 * rereads the prologue and page 0 from the named resource.
	 */
	public static void startScript(String scriptName) {
		if (scripts != null) {
			for (int i = 0; i < scripts.length; i++) {
				if (scripts[i] != null) {
					for (int j = 0; j < scripts[i].length; j++) {
						scripts[i][j] = null;
					}
				}
			}
		}
		strings.removeAllElements();
		args = null;
		variables = null;
		if (returnStack != null) {
			for (int i = 0; i < returnStack.length; i++) {
				returnStack[i] = null;
			}
			returnStack = null;
		}
		ScriptEngine.scriptName = scriptName;
		returnStack = new short[8][2];
		stackDepth = 0;
		currentScript = 0;
		pc = 0;
		loadPage(currentScript, false);
		args = new short[8];
		running = true;
		ready = true;
	}

	/**
	 * Reopens the resource on every call. With skip false it allocates the variables and the page
	 * array, so the first load must use false; with skip true an already loaded page is left as
	 * is.
	 */
	private static void loadPage(int page, boolean skip) {
		try {
			if (skip && scripts[page] != null) {
				return;
			}
			DataInputStream stream = GameUtils.openStream(scriptName);

			short prologueSize = stream.readShort();
			if (skip) {
				// skip the prologue and the page count
				stream.skipBytes(prologueSize + 2);
			} else {
				variables = new byte[100];
				for (int i = 0; i < prologueSize; i++) {
					variables[i] = stream.readByte();
				}
				short nPages = stream.readShort();
				scripts = new short[nPages][][];
			}

			// Each offset-table entry is 4 bytes, so page 2 skips 8 bytes and reads the third
			// entry; the skip then counts from just after that entry.
			stream.skipBytes(page << 2);
			stream.skipBytes(stream.readInt());
			short nScripts = stream.readShort();
			scripts[page] = new short[nScripts][];

			for (int i = 0; i < nScripts; i++) {
				int offset = 0;
				short opcode = stream.readShort();
				short nOperands = stream.readByte();
				if (opcode == -1) {
					// A conditional holds five shorts per comparison (left type, left value,
					// operator, right type, right value) plus the jump, so two comparisons need 2
					// + 10 + 1 = 13 shorts, with the jump at index 12.
					scripts[page][i] = new short[2 + nOperands*5 + 1];
				} else {
					scripts[page][i] = new short[2 + (nOperands << 1)];
				}
				scripts[page][i][offset++] = opcode;
				scripts[page][i][offset++] = nOperands;
				for (int j = 0; j < nOperands; j++) {
					if (opcode == -1) {
						readOperand(stream, scripts[page][i], offset);
						offset += 2;
						scripts[page][i][offset++] = (short)(stream.readByte()); // operator
					}
					readOperand(stream, scripts[page][i], offset);
					offset += 2;
				}
				if (opcode == -1) {
					// jump offset used when the condition fails
					scripts[page][i][offset] = stream.readShort();
				}
			}

			stream.close();
		} catch (IOException ie) {
			GameUtils.logError("GScript.loadScript() error.", ie);
		}
	}

	/**
	 * Writes the type at offset and the value at offset + 1. For types outside the cases below, no
	 * value bytes are read and 0 is stored.
	 */
	private static void readOperand(DataInputStream stream, short[] buffer, int offset) throws IOException {
		byte varType = stream.readByte();
		short varRef = 0;
		switch (varType) {
			case 13:
			case 14: { // string, stored as an index into the string table
				StringBuffer sb = new StringBuffer("");
				short size = stream.readShort();
				for (int i = 0; i < size; i++) {
					char c = stream.readChar();
					sb.append(c);
				}
				// reuse a freed slot if there is one
				for (int i = 0; i < strings.size(); i++) {
					String s2;
					if ((s2 = (String) strings.elementAt(i)) != null) {
						if (s2.equals("")) {
							strings.setElementAt(sb.toString(), i);
							varRef = (short) i;
							buffer[offset++] = (short) varType;
							buffer[offset] = varRef;
							return;
						}
						continue;
					}
				}
				strings.addElement(sb.toString());
				varRef = (short) (strings.size() - 1);
				break;
			}
			case 16:
			case 15: { // byte value
				varRef = (short) stream.readByte();
				break;
			}
			case 18: { // byte value
				varRef = (short) stream.readByte();
				break;
			}
			case 11:
			case 10:
			case 17:
			case 12: { // short value
				varRef = stream.readShort();
				break;
			}
			default:
				break;
		}
		buffer[offset++] = (short) varType;
		buffer[offset] = varRef;
	}

	/**
	 * Runs page n from its first instruction until an exit, a return with an empty stack, or the
	 * end of the outermost page.
	 */
	public static void runScript(int n) {
		running = true;
		ready = true;
		currentScript = (short) n;
		pc = 0;
		if (scripts[currentScript] == null) {
			loadPage(currentScript, true);
		}
		ready = true;
		while (running && ready && pc < scripts[currentScript].length) {
			if (pc >= 0 && pc < scripts[currentScript].length) {
				short operator;
				if ((operator = scripts[currentScript][pc][0]) != -1) {
					short nOperands = scripts[currentScript][pc][1];
					int offset = 3;
					// Only the operand values are copied (every second slot from index 3); a
					// conditional keeps the previous args.
					args = new short[nOperands];
					for (int i = 0; i < nOperands; i++) {
						args[i] = scripts[currentScript][pc][offset];
						offset += 2;
					}
				}
				switch (operator) {
					case -5: { // load page args[0]
						loadPage(args[0], true);
						break;
					}
					case -6: { // unload page args[0]
						short pageToUnload = args[0];
						if (scripts[pageToUnload] != null) {
							for (int i = 0; i < scripts[pageToUnload].length; i++) {
								short opcode;
								// Only string operands of instructions with a non-negative opcode
								// are released, by blanking their table slots.
								if ((opcode = scripts[pageToUnload][i][0]) >= 0) {
									short nOperands = scripts[pageToUnload][i][1];
									for (int j = 0; j < nOperands; j++) {
										short dataType;
										if ((dataType = scripts[pageToUnload][i][2 + (j << 1)]) == 13 ||
												dataType == 14) {
											short argOffset = scripts[pageToUnload][i][3 + (j << 1)];
											strings.setElementAt("", argOffset);
										}
									}
								}
							}
							scripts[pageToUnload] = null;
						}
						break;
					}
					case -7: { // assignment with optional arithmetic (#6, #7, #8, #9)
						short nOperands;
						// Operand slots: 3 is the destination index, 4/5 the left type and value,
						// 7 the operation value, and 8/9 the right type and value; type 10 means
						// the value is a variable index. With three operands only the cap below
						// runs.
						if ((nOperands = scripts[currentScript][pc][1]) >= 2 && nOperands <= 4) {
							short destination = scripts[currentScript][pc][3];
							if (nOperands == 2) {
								short leftOperator;
								short left;
								if ((leftOperator = scripts[currentScript][pc][4]) == 10) {
									// variable
									left = (short) (variables[scripts[currentScript][pc][5]]);
								} else {
									// literal
									left = scripts[currentScript][pc][5];
								}
								variables[destination] = (byte) left;
							} else if (nOperands == 4) {
								short leftOperator;
								short left;
								if ((leftOperator = scripts[currentScript][pc][4]) == 10) {
									// variable
									left = (short) (variables[scripts[currentScript][pc][5]]);
								} else {
									// literal
									left = scripts[currentScript][pc][5];
								}
								short operation = scripts[currentScript][pc][7];
								short rightOperator;
								short right;
								if ((rightOperator = scripts[currentScript][pc][8]) == 10) {
									// variable
									right = (short) (variables[scripts[currentScript][pc][9]]);
								} else {
									// literal
									right = scripts[currentScript][pc][9];
								}
								switch (operation) {
									case 6: { // +
										variables[destination] = (byte) (left + right);
										break;
									}
									case 7: { // -
										variables[destination] = (byte) (left - right);
										break;
									}
									case 8: { // *
										variables[destination] = (byte) (left * right);
										break;
									}
									case 9: { // /
										variables[destination] = (byte) (left / right);
										break;
									}
								}
							}
							// The result is narrowed to a byte before the cap, so 90 + 20 stores
							// 110 and is capped to 100.
							variables[destination] = (byte) Math.min(100, variables[destination]);
						}
						break;
					}
					case -1: { // conditional: nArgs, type of lhs, var/constant lhs, operator, type of rhs,
						// var/constant rhs, jump offset
						short nOperands = scripts[currentScript][pc][1];
						boolean truth = true;
						// Comparisons are ANDed, and evaluation stops at the first one that fails.
						// With zero comparisons truth stays true and no jump happens.
						for (int i = 0; i < nOperands; i++) {
							short leftOperator = scripts[currentScript][pc][2 + (i * 5)];
							short left = scripts[currentScript][pc][2 + (i * 5) + 1];
							short operation = scripts[currentScript][pc][2 + (i * 5) + 2];
							short rightOperator = scripts[currentScript][pc][2 + (i * 5) + 3];
							short right = scripts[currentScript][pc][2 + (i * 5) + 4];
							if (leftOperator == 10) {
								left = (short) (variables[left]);
							}
							if (rightOperator == 10) {
								right = (short) (variables[right]);
							}
							switch (operation) {
								case 15: { // >=
									truth = left >= right;
									break;
								}
								case 14: { // <=
									truth = left <= right;
									break;
								}
								case 13: { // >
									truth = left > right;
									break;
								}
								case 12: { // <
									truth = left < right;
									break;
								}
								case 10: { // ==
									truth = left == right;
									break;
								}
								case 11: { // !=
									truth = left != right;
									break;
								}
								default:
									truth = false;
									break;
							}
							if (!truth) {
								break;
							}
						}
						if (!truth) {
							int sizeOfArgList = scripts[currentScript][pc].length - 1;
							short skip = scripts[currentScript][pc][sizeOfArgList];
							// The pc++ after the switch adds one more step, so a skip of 2 at pc 5
							// resumes at instruction 8.
							pc += skip;
						}
						break;
					}
					case -2: { // call page args[0]
						// Stores this call's pc so that the return can step past it.
						returnStack[stackDepth][0] = currentScript;
						returnStack[stackDepth][1] = pc;
						stackDepth++;
						currentScript = args[0];
						pc = 0;
						loadPage(currentScript, true);
						// Skips the pc++ below so the called page starts at instruction 0.
						continue;
					}
					case -3: { // return
						if (stackDepth > 0) {
							popReturn();
							// popReturn restores the pc of the call instruction, and the pc++
							// below moves past it.
							break;
						}
						running = false;
						continue;
					}
					case -4: { // exit
						stackDepth = 0;
						// Setting pc to the length makes the pc++ land one past it, so the
						// end-of-page loop below is not entered and nothing is popped.
						pc = (short) scripts[currentScript].length;
						running = false;
						break;
					}
					default: { // game op
						ready = true;
						// The opcode and the copied operand values go unchanged to the scene.
						World.getScene().initTiles(operator, args);
						break;
					}
				}
				pc++;
				// A loop rather than an if, because the resumed caller may itself be at its last
				// instruction and must be popped too.
				while (pc == scripts[currentScript].length) {
					if (stackDepth > 0) {
						// A page that ends without a return goes back past its call.
						popReturn();
						pc++;
					} else {
						running = false;
						break;
					}
				}
			}
		}
	}

	public static void stopScript() {
		running = false;
	}

	/**
	 * Leaves pc on the call instruction; each caller increments it afterwards.
	 */
	private static void popReturn() {
		stackDepth--;
		currentScript = returnStack[stackDepth][0];
		pc = returnStack[stackDepth][1];
	}

	/**
	 * Writes all 100 bytes in index order; loadVariables reads them back in the same order, and
	 * both need the bank created by startScript.
	 */
	public static void saveVariables(DataOutputStream dos) throws IOException {
		for (int i = 0; i < variables.length; i++) {
			dos.writeByte(variables[i]);
		}
	}

	public static void loadVariables(DataInputStream dis) throws IOException {
		for (int i = 0; i < variables.length; i++) {
			variables[i] = dis.readByte();
		}
	}

	/**
	 * Resets every variable to 0, including the values the prologue set.
	 */
	public static void clearVariables() {
		for (int i = 0; i < variables.length; i++) {
			variables[i] = 0;
		}
	}

	/**
	 * The index is the value stored with a type 13 or 14 operand; a slot freed by an unload
	 * returns "".
	 */
	public static String getString(int index) {
		return (String) strings.elementAt(index);
	}
}
