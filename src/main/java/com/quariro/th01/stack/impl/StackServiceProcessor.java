/*
 * Camel processor that reads a lot from the in message body and stacks every wafermap in it
 * against a template key taken from its wafer's properties. It then writes the updated lot back to
 * the same body.
 */
package com.quariro.th01.stack.impl;

import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.dto.WafermapVO;
import com.quariro.dto.utils.LotUtils;
import com.quariro.th01.stack.StackService;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.perf4j.aop.Profiled;
import org.springframework.util.Assert;

/**
 * The {@link StackServiceProcessor} is an Apache Camel processor that uses the
 * {@link StackService}. It stacks each wafermap of the lot with the template
 * named in the "stack-wafermap" property of its {@link WaferVO wafer}.
 */
public class StackServiceProcessor implements Processor {
	private static final Logger log = Logger.getLogger(StackServiceProcessor.class);
	private final StackService stackservice;

	public StackServiceProcessor(StackService stackservice) {
		this.stackservice = stackservice;
	}

	@Override
	@Profiled
	public void process(Exchange exchange) throws Exception {
		log.info("Processing lot for stacking template on top of it.");

		Assert.notNull(exchange, "The Exchange can't be null.");

		Message in = exchange.getIn();
		Assert.notNull(in, "The in message can't be null.");

		LotVO lot = in.getBody(LotVO.class);
		Assert.notNull(lot, "The lot can't be null.");

		lot = LotUtils.eachWafermap(lot, new LotUtils.WafermapFunction() {
			@Override
			public WafermapVO apply(LotVO lot, WaferVO wafer, WafermapVO wafermap) throws Exception {
				if (log.isDebugEnabled()) {
					log.debug(String.format("Stacking wafermap %s for wafer %s and lot %s", wafermap, wafer, lot));
				}

				// The template key is read per wafer, so wafers in one lot can use different
				// templates; a missing key fails the assertion and aborts the whole lot.
				String template = (String) wafer.getProperties().get("stack-wafermap");
				Assert.notNull(template, "The template can't be null.");
				// Hands both data store keys to the stack service; the returned new key replaces
				// the wafermap's th01 reference.
				String stacked = stackservice.stack(template, wafermap.getTh01());
				return wafermap.setTh01(stacked);
			}
		});

		// The result is set back on the in message rather than on an out message.
		in.setBody(lot);
	}
}
